/*
 * Drives the Practice tab through MainActivity under Robolectric by clicking views by id and
 * sending touch events to the board, then checks cell values, candidates, tip text and the timer
 * fields of SudokuPracticeFragment. setUp switches to the dashboard tab and draws the board once,
 * which gives touchCell the grid geometry it needs to find cell centres. open() chooses a saved
 * puzzle from the dialog list, and tap() and text() look views up only inside the fragment's own
 * view. The clock's thread is found by scanning every live thread's stack for classes nested in
 * the fragment.
 */
package com.prilavel.shudu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.sudoku.SudokuSolver;
import app.util.throttle.ActionThrottle;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prilavel.shudu.ui.SudokuNineGridView;
import com.prilavel.shudu.ui.home.ImageScreensTest;
import com.prilavel.shudu.ui.dashboard.SudokuPracticeFragment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Practice tab, started from MainActivity as a user starts it: playing a saved puzzle with candidate marks,
 * undo/redo and the timer, and refusing a puzzle without exactly one solution.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PracticeTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SudokuPracticeFragment practice;
    SudokuNineGridView board;

    @Before
    public void setUp() {
        // ActionThrottle's fields are static, so they carry over between tests in the same JVM;
        // they are reset here so every test starts from the same throttle state.
        ActionThrottle.lastTime = 0;
        ActionThrottle.lastKey = -1;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        ShadowLooper.idleMainLooper();
        practice = activity.practiceFragment;
        board = activity.findViewById(R.id.sudokuViewPractice);
        // a phone's renderer hands the board a canvas of its own size; the board sizes its grid from it
        ImageScreensTest.draw(board);
    }

    @Test
    public void openFillUndoRedoTimerAndSolve() throws Exception {
        // Threads alive before opening are recorded, so the set difference after open holds only
        // threads started by the puzzle; a size of one shows that exactly one clock loop began.
        Set<Thread> earlier = timerThreads();
        open("easy1");
        Set<Thread> timer = timerThreads();
        timer.removeAll(earlier);
        assertEquals(1, timer.size());
        assertEquals("easy1", text(R.id.textSudokuName));
        // The saved file holds 81 digits separated by commas; without the commas, character i is
        // row i / 9, column i % 9, so index 20 is row 2, column 2.
        String puzzle = new String(Files.readAllBytes(new File(practice.favoriteDir, "easy1.sudo").toPath())).replace(",", "");
        int[][] grid = new int[9][9];
        for (int i = 0; i < 81; i++) grid[i / 9][i % 9] = puzzle.charAt(i) - '0';
        SudokuSolver solver = new SudokuSolver(730, 324);
        // The solver's first solution gives the right digit for every cell, so each tap enters a
        // correct value and the final loop completes the puzzle.
        solver.solve(grid);
        int[][] solution = solver.solutions.get(0);
        // a and b are the first two empty cells, so both edits land on cells the player may
        // change.
        int a = puzzle.indexOf('0'), b = puzzle.indexOf('0', a + 1);

        // a digit goes into the touched cell; undo takes it out, redo puts it back
        touchCell(board, a);
        tap(digit(solution[a / 9][a % 9]));
        assertEquals("" + solution[a / 9][a % 9], board.cells[a / 9][a % 9].value);
        tap(R.id.btnUndo);
        assertEquals("0", board.cells[a / 9][a % 9].value);
        tap(R.id.btnRedo);
        assertEquals("" + solution[a / 9][a % 9], board.cells[a / 9][a % 9].value);

        // a long press marks a candidate; erase clears it, undo brings it back
        touchCell(board, b);
        // performLongClick returns true only when a listener handled the long press, so this also
        // proves the digit button reacts to it.
        assertTrue(view(digit(5)).performLongClick());
        assertTrue(board.cells[b / 9][b % 9].candidates.contains("5"));
        tap(R.id.buttonErase);
        assertTrue(board.cells[b / 9][b % 9].candidates.isEmpty());
        tap(R.id.btnUndo);
        assertTrue(board.cells[b / 9][b % 9].candidates.contains("5"));

        // the clock runs, pause stops it and covers the board, start goes on
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNotEquals("00:00:00", text(R.id.textSudokuTimeCount));
        tap(R.id.btnPlayTimerPause);
        assertEquals(View.VISIBLE, view(R.id.imgPausePicture).getVisibility());
        // The tick count must stay the same across a further 250 ms, which shows that pause stops
        // the counting and not only the display.
        long ticks = practice.elapsedTicks;
        Thread.sleep(250);
        ShadowLooper.idleMainLooper();
        assertEquals(ticks, practice.elapsedTicks);
        tap(R.id.btnPlayTimerStart);
        assertEquals(View.INVISIBLE, view(R.id.imgPausePicture).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnPlayTimerPause).getVisibility());

        // Every cell still holding "0" gets its solution digit; the tip and timerPaused then show
        // that the fragment ends the puzzle and stops the clock by itself.
        for (int i = 0; i < 81; i++) {
            if (board.cells[i / 9][i % 9].value.equals("0")) {
                touchCell(board, i);
                tap(digit(solution[i / 9][i % 9]));
            }
        }
        assertEquals("祝贺！您已成功解题该数独。", text(R.id.textPracticeTip));
        assertTrue(practice.timerPaused);

        // with a candidate mark used the erase tip is off; the next puzzle still drops the old tip
        open("medium1");
        // trim() lets a tip of blanks count as empty.
        assertEquals("", text(R.id.textPracticeTip).trim());

        // leaving the app ends the clock's thread
        controller.pause().stop().destroy();
        // timer holds the single thread found earlier; join waits up to a second for it to end
        // after the activity is destroyed.
        Thread thread = timer.iterator().next();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    /** The threads running the practice clock's loop. */
    static Set<Thread> timerThreads() {
        // A thread counts when any frame belongs to a class whose name starts with the fragment's
        // name plus '$', that is, a nested or anonymous class; the set keeps a thread once even
        // when several frames match.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, frames) -> {
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().startsWith(SudokuPracticeFragment.class.getName() + "$")) threads.add(thread);
            }
        });
        return threads;
    }

    @Test
    public void puzzlesWithoutOneSolutionAreRefused() throws Exception {
        // Nine givens in row 0 and 72 empty cells make 81 cells with many solutions; in "none",
        // two 5s side by side in row 0 leave no solution (2 + 79 cells).
        write("several", "1,2,3,4,5,6,7,8,9," + "0,".repeat(72));
        write("none", "5,5," + "0,".repeat(79));
        String[][] cases = {{"several", "此数独存在多个解，不能用于练习。"}, {"none", "此数独无解，请检查！"}};
        for (String[] c : cases) {
            // easy1 is opened first so that each refused puzzle replaces a playable one; tapping 4
            // into cell 20 (row 2, column 2) must then leave it at 0 with the clock still paused.
            open("easy1");
            open(c[0]);
            assertEquals(c[1], text(R.id.textPracticeTip));
            touchCell(board, 20);
            tap(R.id.button4);
            assertEquals("0", board.cells[2][2].value);
            assertTrue(practice.timerPaused);
        }
    }

    void write(String name, String cells) throws Exception {
        // Files go into favoriteDir with the .sudo ending, the same place and form as easy1, so
        // the open dialog lists them.
        try (FileWriter out = new FileWriter(new File(practice.favoriteDir, name + ".sudo"))) {
            out.write(cells);
        }
    }

    void open(String name) {
        // open is called several times in a row, so the throttle's time is cleared before each tap
        // on the open button.
        ActionThrottle.lastTime = 0;
        tap(R.id.btnPraticeOpen);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listSudokuNames);
        // getChildCount covers only the rows the ListView has created; each name is compared
        // exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.tvSudokuName);
            if (item.getText().toString().equals(name)) item.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up at the centre of a cell of a board drawn once. */
    static void touchCell(SudokuNineGridView board, int index) {
        // Cell centres step by cellWidth plus lineWidth; index 20 is column 2 and row 2, so x =
        // gridLeft + 2.5 * step. These fields are set only once the board has been drawn.
        float x = board.gridLeft + (index % 9 + 0.5f) * (board.cellWidth + board.lineWidth);
        float y = board.gridTop + (index / 9 + 0.5f) * (board.cellHeight + board.lineWidth);
        // Down and up share one down time so that they form a single gesture; each event is
        // recycled once it has been dispatched.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            board.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    int digit(int d) {
        // Looks up "button1" to "button9" by resource name, so digit(5) gives the id of button5.
        return activity.getResources().getIdentifier("button" + d, "id", activity.getPackageName());
    }

    View view(int id) {
        // Home's hidden views carry the same ids and come first in the window
        return practice.getView().findViewById(id);
    }

    void tap(int id) {
        // Idling after the click lets any work the click posted run before assertions read the
        // views.
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
