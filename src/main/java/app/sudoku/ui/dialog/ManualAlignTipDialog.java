/*
 * Only creates a bottom-styled dialog and inflates the tip layout, without joining them. The
 * caller must set contentView on the dialog and show it.
 */
package app.sudoku.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.prilavel.shudu.R;

/**
 * Tip on manual alignment: drag the four corners onto the puzzle's corners. The caller puts contentView into the
 * dialog's window and shows it.
 */
public class ManualAlignTipDialog {

    public Dialog dialog;
    public View contentView;

    public ManualAlignTipDialog(Activity activity) {
        dialog = new Dialog(activity, R.style.dialog_layout_bottom);
        // Inflated with no parent, so the root's layout parameters are not applied until it is
        // placed in the dialog.
        contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_manual_align_tip, null);
    }
}
