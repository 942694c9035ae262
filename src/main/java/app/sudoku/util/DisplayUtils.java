/*
 * Reads the physical display size through the activity's window manager.
 */
package app.sudoku.util;

import android.app.Activity;
import android.graphics.Point;

public class DisplayUtils {

    /** The whole screen in pixels, bars included. */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // getRealSize includes the status and navigation bars, unlike getSize.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }
}
