/*
 * Runs MainActivity's Home tab under Robolectric the way a user would: tapping buttons, typing
 * digits into board cells, saving and opening puzzles through their dialogs, importing from the
 * camera and picker screens, and reaching the purchase screen when the free uses run out. start
 * resets the throttle and the counters in the shared PurchaseState singleton before building the
 * activity, because both outlive a single test. Each click idles the main looper, so posted work
 * has run before the asserts. Board digits are checked against the exact solver from
 * SudokuSolverTest, and the camera import must produce SudokuRecognizerTest's expected string.
 */
package com.prilavel.shudu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.sudoku.SudokuRecognizerTest;
import app.sudoku.SudokuSolverTest;
import app.sudoku.core.billing.iap.PurchaseState;
import app.util.throttle.ActionThrottle;
import com.prilavel.shudu.ui.SudokuNineGridView;
import com.prilavel.shudu.ui.home.HomeFragment;
import com.prilavel.shudu.ui.home.ImageScreensTest;
import com.prilavel.shudu.ui.home.PurchaseActivity;
import com.prilavel.shudu.ui.home.SudokuImageActivity;
import com.prilavel.shudu.ui.home.TakePictureActivity;

/** The Home tab as a user works it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ImageScreensTest.PhotoCamera.class)
public class HomeTest {
    /**
     * Kept so the tests can recreate, pause, stop and destroy this same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    HomeFragment home;
    SudokuNineGridView board;

    @Before
    public void start() {
        // Reset so throttle state left by earlier taps or tests can't block this test's first tap.
        ActionThrottle.lastTime = 0;
        PurchaseState state = PurchaseState.INSTANCE;
        // The counts and the status start at zero, so each test begins with all free uses unspent.
        state.solveCount = state.cameraCount = state.hintCount = 0;
        state.status = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        home = activity.homeFragment;
        // Read only after idle, once the fragment has been attached and its views built.
        board = home.sudokuView;
        // A phone's renderer hands the board a canvas of its own size; the board sizes its grid from it.
        ImageScreensTest.draw(board);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void type(int cell, int digit) {
        PracticeTest.touchCell(board, cell);
        // Digit buttons are found by their resource name, e.g. digit 5 → the id named button5.
        click(activity.getResources().getIdentifier("button" + digit, "id", activity.getPackageName()));
    }

    String value(int cell) {
        // cells is indexed [row][column], so cell 40 is row 4, column 4, the board's centre.
        return board.cells[cell / 9][cell % 9].value;
    }

    String tip() {
        return ((TextView) activity.findViewById(R.id.text_level_desc)).getText().toString();
    }

    /** Saves the board through the Save button and its dialog, under the name offered; returns the name. */
    String save() {
        click(R.id.btnFavorite);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String name = ((EditText) dialog.findViewById(R.id.editSudokuName)).getText().toString();
        // The offered name is kept unchanged, so the returned name is also the saved file's name.
        dialog.findViewById(R.id.btnSudokuSave).performClick();
        return name;
    }

    /** Opens a saved puzzle through the Open button and its list. */
    void open(String name) {
        click(R.id.btnFavoriteOpen);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listSudokuNames);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.tvSudokuName);
            // Rows are matched by their shown text, so the order of the saved names doesn't
            // matter.
            if (item.getText().toString().equals(name)) item.performClick();
        }
        idle();
        // The tip shows the opened puzzle's name, which confirms the puzzle was loaded.
        assertEquals(name, tip());
    }

    int[][] solution(String name) throws Exception {
        // The first solution of the bundled asset, the reference for the board's digits.
        return SudokuSolverTest.solve(SudokuSolverTest.bundled(name + ".sudo")).solutions.get(0);
    }

    @Test
    public void startsOnHomeAndSwitchesTabs() {
        // The action bar title tells which tab is shown; switching tabs changes both the title and
        // which fragment is visible.
        assertEquals("解题", activity.getSupportActionBar().getTitle());
        com.google.android.material.bottomnavigation.BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        nav.setSelectedItemId(R.id.navigation_dashboard);
        idle();
        assertEquals("练习", activity.getSupportActionBar().getTitle());
        assertTrue(activity.practiceFragment.isVisible());
        assertFalse(home.isVisible());
        nav.setSelectedItemId(R.id.navigation_settings);
        idle();
        assertEquals("设置", activity.getSupportActionBar().getTitle());
        nav.setSelectedItemId(R.id.navigation_home);
        idle();
        assertEquals("解题", activity.getSupportActionBar().getTitle());
        assertTrue(home.isVisible());
        assertFalse(activity.settingsFragment.isVisible());

        // the screen made anew (its state kept) while Settings shows comes back on Home, with Home marked
        nav.setSelectedItemId(R.id.navigation_settings);
        idle();
        activity = controller.recreate().get();
        idle();
        // Looked up again, because the old view belonged to the activity that was destroyed.
        nav = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        nav.setSelectedItemId(R.id.navigation_settings);
        idle();
        assertTrue(activity.settingsFragment.isVisible());

        // Help in the options menu only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals("暂时没有帮助可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typesAndErasesAndWarnsWithoutACell() {
        // With no cell selected, input and erase each warn by toast and change nothing on the
        // board.
        click(R.id.button5);
        assertEquals(activity.getString(R.string.warn_not_click_cell_for_input), ShadowToast.getTextOfLatestToast());
        click(R.id.buttonErase);
        assertEquals(activity.getString(R.string.warn_not_click_cell_for_erase), ShadowToast.getTextOfLatestToast());

        type(40, 5);
        assertEquals("5", value(40));
        type(80, 9);
        assertEquals("9", value(80));
        // Erase acts on the cell touched last, 80, and leaves the 5 in cell 40 as it was.
        click(R.id.buttonErase);
        assertEquals("0", value(80));
        assertEquals("5", value(40));
    }

    @Test
    public void solvesAndReportsTooFewOrSeveralSolutions() throws Exception {
        // The bundled puzzles are copied to the Favorite folder on the first start.
        File favorite = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Favorite");
        // The Favorite folder holds both the bundled puzzles and the policy text once the app has
        // started.
        assertTrue(new File(favorite, "hard1.sudo").isFile());
        assertTrue(new File(favorite, "privacy_policy.skytxt").isFile());

        open("hard1");
        click(R.id.btnSolve);
        // The tip reports a single solution, and the board then holds all 81 digits of it.
        assertEquals("唯一解", tip());
        int[][] solution = solution("hard1");
        for (int i = 0; i < 81; i++) assertEquals(String.valueOf(solution[i / 9][i % 9]), value(i));

        click(R.id.btnReset);
        // Cells 0..2 get the digits 1, 2 and 3, only three givens, so Solve answers with the
        // minimum-digits message formatted with 17.
        for (int i = 0; i < 3; i++) type(i, i + 1);
        click(R.id.btnSolve);
        assertEquals(String.format(activity.getString(R.string.MIN_DIGITS_WARN), "17"), tip());

        // Two full rows: 18 givens and many solutions; the board shows the first one.
        for (int i = 3; i < 18; i++) type(i, (i < 9 ? i : i + 3) % 9 + 1);
        // The loop above typed row 0 as 1..9 and row 1 as 4..9 then 1..3 ((i + 3) % 9 + 1, e.g. i
        // = 9 → 4), two rows that clash in no column or box.
        click(R.id.btnSolve);
        assertEquals("多个解!", tip());
        // The last cell is filled, which shows the board took one of the many solutions.
        assertNotEquals("0", value(80));
    }

    @Test
    public void humanMethodStepsForwardAndBack() throws Exception {
        open("medium1");
        int[][] solution = solution("medium1");
        // The human-method box makes Next fill a single cell per tap and show, as the tip, the
        // name of the method that found it.
        click(R.id.chkHumanMethod);
        click(R.id.btnNext);
        List<String> methods = Arrays.asList("宫内余一", "行内余一", "列内余一", "宫内排除法", "行列排除法", "区块排除法", "唯余法");
        String method = tip();
        assertTrue(method, methods.contains(method));
        int cell = board.selectedCell;
        // history holds the filled cell at once, but the digit appears only after animateLatency,
        // so the clock is moved on before the digit is checked.
        assertEquals(cell, (int) home.history.peek());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(home.animateLatency));
        assertEquals(String.valueOf(solution[cell / 9][cell % 9]), value(cell));
        assertEquals(cell, board.hint.cell);

        click(R.id.btnNext);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(home.animateLatency));
        int second = board.selectedCell;
        assertNotEquals("0", value(second));
        click(R.id.btnPrevious);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(home.animateLatency));
        // Previous removes the last step, leaving only the first in history.
        assertEquals(1, home.history.size());
        click(R.id.btnPrevious);
        assertEquals("已是第一步", tip());
        // A Previous at the first step empties that cell too and shows the first-step message as
        // the tip.
        assertEquals("0", value(cell));

        click(R.id.chkShowTags);
        // Showing tags gives empty cells their candidates, including the cell that was just
        // emptied.
        assertFalse(board.cells[cell / 9][cell % 9].candidates.isEmpty());
        assertTrue(board.isShowTags());
    }

    @Test
    public void undoGoesBackToTheTypedPuzzleAndResetEmptiesTheBoard() throws Exception {
        open("easy1");
        int empty = 0;
        while (!value(empty).equals("0")) empty++;
        // Types the solution digit into the first cell of easy1 that is still empty, so the typed
        // board differs from the loaded one.
        type(empty, solution("easy1")[empty / 9][empty % 9]);
        String[] typed = new String[81];
        for (int i = 0; i < 81; i++) typed[i] = value(i);
        click(R.id.btnSolve);
        // Undo after Solve brings back the board as typed, including the user's own digit, not the
        // puzzle as loaded.
        click(R.id.btnUndo);
        for (int i = 0; i < 81; i++) assertEquals(typed[i], value(i));
        click(R.id.btnReset);
        // Reset empties all 81 cells and shows the reset tip.
        assertEquals(activity.getString(R.string.tip_reset), tip());
        for (int i = 0; i < 81; i++) assertEquals("0", value(i));
    }

    @Test
    public void savesOpensAndDeletesAPuzzle() throws Exception {
        type(0, 7);
        String name = save();
        // The offered name is eight digits, an underscore and 1.
        assertTrue(name, name.matches("\\d{8}_1"));
        File file = new File(home.favoriteDir, name + ".sudo");
        // The file lists the cells comma-separated in reading order, so the 7 in cell 0 comes
        // first.
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("7,0,0,"));

        click(R.id.btnReset);
        open(name);
        assertEquals("7", value(0));

        click(R.id.btnFavoriteOpen);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listSudokuNames);
        // Walks the rows from the end, so deleting one can't shift rows that are still to be
        // checked.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            TextView item = list.getChildAt(i).findViewById(R.id.tvSudokuName);
            if (item.getText().toString().equals(name)) list.getChildAt(i).findViewById(R.id.btnSudokuDelete).performClick();
        }
        // Deleting a name from the list also removes its file.
        assertFalse(file.exists());
    }

    @Test
    public void cameraAndImageImportsFillTheBoard() throws Exception {
        // The camera needs the permissions first; the answer resumes the camera button's work.
        click(R.id.btnCamera);
        // The camera tap only asks for permissions; the request's codes are read back to answer
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric doesn't answer the request on its own. The test passes two grant results of
        // 0, which is PERMISSION_GRANTED, and the activity then starts the camera screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TakePictureActivity.class.getName(), camera.intent.getComponent().getClassName());
        // ImageScreensTest.takePicture gives the camera screen's result for the drawn puzzle.
        // Receiving it fills the board and counts one camera use.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, ImageScreensTest.takePicture(camera.intent));
        String[] expected = SudokuRecognizerTest.expected().substring("RESULT:".length()).split(",");
        for (int i = 0; i < 81; i++) assertEquals(expected[i], value(i));
        assertEquals(1, PurchaseState.INSTANCE.cameraCount);

        // An image picked through the system picker goes to the image screen, whose result fills the board.
        click(R.id.btnReset);
        // Reset so the throttle state left by the earlier taps can't swallow the Images tap.
        ActionThrottle.lastTime = 0;
        click(R.id.btnImages);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File image = new File(activity.getCacheDir(), "puzzle.png");
        // A one-byte file is enough to give the picker result a real file Uri; the board is then
        // filled from the image screen's result below.
        Files.write(image.toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(SudokuImageActivity.class.getName(), edit.getComponent().getClassName());
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("is_result", "yes").putExtra("result", SudokuRecognizerTest.expected()));
        for (int i = 0; i < 81; i++) assertEquals(expected[i], value(i));
    }

    void assertPurchaseScreen() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call checks a
        // newly opened screen.
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("purchase", purchase.getStringExtra("type"));
        // Leaving the purchase screen lets it open again.
        PurchaseState.INSTANCE.saveState();
    }

    @Test
    public void freeUsesEndWithThePurchaseScreenWhileUnpaid() {
        open("easy1");
        // Twelve solves, each undone, are free; the 13th opens the purchase screen and leaves the
        // default tip in place.
        for (int i = 0; i < 12; i++) {
            click(R.id.btnSolve);
            assertEquals("唯一解", tip());
            click(R.id.btnUndo);
        }
        // No screen was started during the free solves.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(R.id.btnSolve);
        assertPurchaseScreen();
        assertEquals(activity.getString(R.string.solve_default_tip), tip());
        assertFalse(PurchaseState.INSTANCE.purchased);

        // 16 Next hints in all: saving the board and opening it again gives none more.
        click(R.id.chkHumanMethod);
        for (int i = 0; i < 16; i++) {
            click(R.id.btnNext);
            // Each step's animation delay is waited out, so the next step starts from a board with
            // the last digit filled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(home.animateLatency));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        open(save());
        click(R.id.btnNext);
        assertPurchaseScreen();

        // After the 6th import the purchase screen opens before any permission request, so no answer can open the camera.
        PurchaseState.INSTANCE.cameraCount = 6;
        // Reset so the camera tap can't be throttled.
        ActionThrottle.lastTime = 0;
        click(R.id.btnCamera);
        assertPurchaseScreen();
        // No permission request was made at all, so no answer to one can open the camera.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A new start, with the counts in memory zeroed as a new process has them, still stops the 13th solve.
        controller.pause().stop().destroy();
        // start() zeroes the counts in memory again, so the stop on the first solve here must come
        // from state kept outside those fields.
        start();
        open("easy1");
        click(R.id.btnSolve);
        assertPurchaseScreen();
    }
}
