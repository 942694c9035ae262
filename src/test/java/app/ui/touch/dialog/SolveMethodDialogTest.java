/*
 * Checks that dragging a row of the solve-method dialog reorders the methods and that Save hands
 * the new order to the listener. The dialog's content is set and shown directly, then the looper
 * is idled so the RecyclerView lays out its rows. The touches are fed straight into the list as
 * one gesture sharing one down time.
 */
package app.ui.touch.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.prilavel.shudu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolveMethodDialogTest {
    List<String> saved;

    @Test
    public void draggingTheSecondMethodAboveTheFirstSavesTheNewOrder() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> items = new ArrayList<>(Arrays.asList("宫内排除法", "行列排除法", "唯余法"));
        SolveMethodDialog dlg = new SolveMethodDialog(activity, items, new SolveMethodDialog.SaveListener() {
            @Override
            public void onSolveMethodsChanged(List<String> methods) {
                // Copied, so a later change to the dialog's own list can't alter what the test
                // checks.
                saved = new ArrayList<>(methods);
            }
        });
        // Setting the view as the window's content and showing the dialog gives the RecyclerView a
        // window and a size, so it has laid out its rows once the looper idles.
        dlg.dialog.getWindow().setContentView(dlg.view);
        dlg.dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        dragSecondAboveFirst(dlg.recyclerView);

        dlg.view.findViewById(R.id.btnSolveMethodSave).performClick();
        assertEquals(Arrays.asList("行列排除法", "宫内排除法", "唯余法"), saved);
    }

    /** Drags the second row by its label above the first, with no looper idling between the moves. */
    public static void dragSecondAboveFirst(View list) {
        View row = ((ViewGroup) list).getChildAt(1);
        View label = row.findViewById(R.id.tvSolveMethod);
        // The row's position is relative to the list and the label's to the row, so their sum is
        // the label's centre in the list's own coordinates, as dispatchTouchEvent expects.
        float x = row.getLeft() + label.getLeft() + label.getWidth() / 2f;
        float y = row.getTop() + label.getTop() + label.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // the first move hands the gesture to the drag helper, the second carries the row above the first
        touch(list, down, MotionEvent.ACTION_MOVE, x, y - row.getHeight() / 2f);
        // 1.6 row heights up carries the finger from the label's centre past the middle of the row
        // above, far enough for the drag helper to swap the two rows.
        touch(list, down, MotionEvent.ACTION_MOVE, x, y - 1.6f * row.getHeight());
        touch(list, down, MotionEvent.ACTION_UP, x, y - 1.6f * row.getHeight());
    }

    static void touch(View list, long down, int action, float x, float y) {
        // Every event carries the gesture's down time, which ties the moves and the release to the
        // same press.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        // Returns the event to its pool once it has been dispatched.
        event.recycle();
    }
}
