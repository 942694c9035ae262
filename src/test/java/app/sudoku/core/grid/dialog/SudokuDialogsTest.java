/*
 * Drives the save and open dialogs through their views in a Robolectric activity and records what
 * reaches the listeners in calls. After show, the main looper is idled so the dialog is laid out
 * and its views can be found. The tests then click buttons and check the listener calls, the list
 * the dialog was given, and whether the dialog is still showing.
 */
package app.sudoku.core.grid.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilavel.shudu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SudokuDialogsTest {
    AppCompatActivity activity;
    /**
     * A new, empty list for every test, because JUnit makes a new instance for each test method.
     */
    List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void saveHandsOnTheTypedName() {
        SaveSudokuDialog dlg = new SaveSudokuDialog(activity, "favorite_3", new SaveSudokuDialog.SaveListener() {
            @Override
            public void saveSudoku(String name) {
                calls.add(name);
            }
        });
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = dlg.dialog.findViewById(R.id.editSudokuName);
        // The name given to the constructor is offered, ready to edit, in the text field.
        assertEquals("favorite_3", edit.getText().toString());
        edit.setText("my puzzle");
        dlg.dialog.findViewById(R.id.btnSudokuSave).performClick();
        // Save passes on exactly the text in the field, not the name that was offered, and then
        // closes the dialog.
        assertEquals(Arrays.asList("my puzzle"), calls);
        assertFalse(dlg.dialog.isShowing());
    }

    @Test
    public void openDeletesOneAndOpensAnother() {
        List<String> names = new ArrayList<>(Arrays.asList("easy1", "hard1", "medium1"));
        final OpenSudokuDialog dlg = new OpenSudokuDialog(activity, names, new OpenSudokuDialog.OpenListener() {
            @Override
            public void loadSudoku(String name) {
                calls.add("open " + name);
            }
        }, new OpenSudokuDialog.DeleteListener() {
            @Override
            public void deleteSudoku(String name) {
                calls.add("delete " + name);
            }
        });
        dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dlg.dialog.findViewById(R.id.listSudokuNames);
        // Deleting the second row removes that name from the very list passed in and keeps the
        // dialog open. The looper is idled so the list lays out its rows again.
        list.getChildAt(1).findViewById(R.id.btnSudokuDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("easy1", "medium1"), names);
        assertTrue(dlg.dialog.isShowing());

        // After the deletion row 1 holds medium1, which shows the list view follows the changed
        // list.
        TextView second = list.getChildAt(1).findViewById(R.id.tvSudokuName);
        assertEquals("medium1", second.getText().toString());
        second.performClick();
        // The delete and the open both reached their listeners in that order, and tapping a name
        // closes the dialog.
        assertEquals(Arrays.asList("delete hard1", "open medium1"), calls);
        assertFalse(dlg.dialog.isShowing());
    }
}
