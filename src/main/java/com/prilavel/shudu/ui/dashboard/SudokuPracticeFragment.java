/*
 * Runs the practice screen of a Sudoku app. The player opens a puzzle saved as a .sudo file in the
 * app's external Favorite folder, then fills in digits and pencil-mark candidates on a
 * nine-by-nine grid view. Every digit or candidate change pushes an ActionRecord onto undoStack
 * and clears redoStack, and the undo and redo buttons move records between the two stacks while
 * replaying them on the view. After each digit input, undo or redo, checkSolution passes the
 * view's values to SudokuSolver and writes the result into tipView. A worker thread started by
 * loadSudoku sends a tick every tenth of a second to a handler that shows the elapsed time, and
 * the shared flags timerPaused and timerStopped steer it. Puzzles are saved as 81 comma-terminated
 * cell values, and this fragment implements the save and open dialogs' callbacks that save, list,
 * open and delete them.
 */
package com.prilavel.shudu.ui.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.sudoku.SudokuSolver;
import app.sudoku.core.grid.action.ActionRecord;
import app.sudoku.core.grid.dialog.OpenSudokuDialog;
import app.sudoku.core.grid.dialog.SaveSudokuDialog;
import app.util.throttle.ActionThrottle;

import com.prilavel.shudu.R;
import com.prilavel.shudu.ui.SudokuNineGridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * The fragment is the listener for its own buttons, grid touches and dialog callbacks, so onClick
 * and onLongClick tell views apart by id, or by class name for the digit keys.
 */
public class SudokuPracticeFragment extends Fragment
        implements View.OnClickListener, SaveSudokuDialog.SaveListener, OpenSudokuDialog.OpenListener, OpenSudokuDialog.DeleteListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Log tag; initSudokus appends ".initFavorite" to it for its error log.
     */
    public String tag = SudokuPracticeFragment.class.getSimpleName();

    public ConstraintLayout mainLayout;
    /**
     * Display width in pixels, read once in onCreateView.
     */
    public int screenWidth = 0;
    /**
     * Side length of the square board: the screen width minus the board layout's start and end
     * margins.
     */
    public int gridSize = 0;

    public SudokuNineGridView gridView;

    public String[][] lastGrid = new String[9][9];   //reset to last loaded
    public String[][] currentGrid = new String[9][9]; //for current board
    /**
     * A "0" entry marks a cell the player may edit, and any other value is a given that isGiven
     * protects from input and erasing. It is seeded from the view at creation and replaced on
     * every load.
     */
    public String[][] givenGrid = new String[9][9]; //for erase cell

    /**
     * Each record holds a cell index, a kind (0 for a value, 1 for candidates), an op (1 for
     * added, -1 for removed), the affected values and, for a replaced digit, the previous one.
     * Undo pops from here and pushes onto redoStack.
     */
    public Stack<ActionRecord> undoStack = new Stack<>();
    public Stack<ActionRecord> redoStack = new Stack<>();

    public TextView sudokuNameView;

    public TextView timeView;
    public ImageButton pauseButton;
    public ImageButton startButton;
    public ImageView pausePicture;

    public TextView tipView;
    public int defaultTextColor;

    public String sudokuName = "";
    /**
     * True only after checkSolution(false) finds exactly one solution for a grid that is not yet
     * full, and false again once the player completes it. Digit input, long press, erase, undo,
     * redo, pause and start all do nothing while it is false.
     */
    public boolean puzzleValid = false;

    /**
     * Absolute path of the Favorite folder under the app's external Downloads files dir, ending in
     * "/"; every .sudo file is read, written, listed and deleted here.
     */
    public String favoriteDir;

    private Timer playTimer = new Timer();
    /**
     * While true, the worker thread posts no ticks and elapsedTicks does not grow, so the shown
     * time freezes.
     */
    public boolean timerPaused = false;
    /** Set when the fragment is destroyed; the timer thread then ends. */
    public volatile boolean timerStopped = false;
    /**
     * Elapsed time in tenths of a second, counted by the timer handler.
     */
    public long elapsedTicks = 0;

    /**
     * Cleared by the first startTimer call and never set back in this class, so later loads only
     * resume the existing thread.
     */
    public boolean timerNotStarted = true;
    /**
     * highlightEnabled holds the preference read in onCreateView, and highlightApplied holds what
     * was last pushed to the grid view; onClick and onTouch push highlightEnabled again whenever
     * the two differ.
     */
    public boolean highlightEnabled = false;
    public boolean highlightApplied = false;

    /**
     * Controls whether showEraseTip writes its hint; a long-press candidate toggle sets it false,
     * and nothing in this class sets it back.
     */
    public boolean showHints = true;

    /**
     * Builds the screen: wires the listeners, sizes the board, copies the view's starting values
     * into the three grids, resets the timer display, copies bundled puzzles on first run and
     * applies the highlight setting.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sudokupractice, container, false);

        root.findViewById(R.id.btnPraticeSave).setOnClickListener(this);
        root.findViewById(R.id.btnPraticeOpen).setOnClickListener(this);
        root.findViewById(R.id.buttonErase).setOnClickListener(this);
        root.findViewById(R.id.btnUndo).setOnClickListener(this);
        root.findViewById(R.id.btnRedo).setOnClickListener(this);

        // The nine digit keys: a click enters the digit into the selected cell, and a long click
        // toggles it as a candidate.
        root.findViewById(R.id.button1).setOnClickListener(this);
        root.findViewById(R.id.button2).setOnClickListener(this);
        root.findViewById(R.id.button3).setOnClickListener(this);
        root.findViewById(R.id.button4).setOnClickListener(this);
        root.findViewById(R.id.button5).setOnClickListener(this);
        root.findViewById(R.id.button6).setOnClickListener(this);
        root.findViewById(R.id.button7).setOnClickListener(this);
        root.findViewById(R.id.button8).setOnClickListener(this);
        root.findViewById(R.id.button9).setOnClickListener(this);

        root.findViewById(R.id.button1).setOnLongClickListener(this);
        root.findViewById(R.id.button2).setOnLongClickListener(this);
        root.findViewById(R.id.button3).setOnLongClickListener(this);
        root.findViewById(R.id.button4).setOnLongClickListener(this);
        root.findViewById(R.id.button5).setOnLongClickListener(this);
        root.findViewById(R.id.button6).setOnLongClickListener(this);
        root.findViewById(R.id.button7).setOnLongClickListener(this);
        root.findViewById(R.id.button8).setOnLongClickListener(this);
        root.findViewById(R.id.button9).setOnLongClickListener(this);

        mainLayout = root.findViewById(R.id.mainLayout);

        // 按屏宽来设置方格的宽高
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mainLayout.getLayoutParams();
        // Makes the board square. For example, a 1080-pixel-wide display with 24-pixel start and
        // end margins gives gridSize 1032, which then becomes the layout height.
        gridSize = screenWidth - layoutParams.getMarginStart() - layoutParams.getMarginEnd();
        layoutParams.height = gridSize;
        mainLayout.setLayoutParams(layoutParams);

        gridView = root.findViewById(R.id.sudokuViewPractice);
        // Touches on the grid go through onTouch first, so a changed highlight setting is applied
        // before the view handles the touch.
        gridView.setOnTouchListener(this);

        // Seeds the last, current and given grids from the view before any puzzle is loaded, so
        // the arrays are filled before isGiven or refreshGrid read them.
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                lastGrid[r][c] = gridView.cells[r][c].value;
                currentGrid[r][c] = gridView.cells[r][c].value;
                givenGrid[r][c] = gridView.cells[r][c].value;
            }
        }

        timeView = root.findViewById(R.id.textSudokuTimeCount);
        pauseButton = root.findViewById(R.id.btnPlayTimerPause);
        startButton = root.findViewById(R.id.btnPlayTimerStart);
        pauseButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        pausePicture = root.findViewById(R.id.imgPausePicture);
        // The pause picture also reports to onTouch, which consumes its touches by returning true.
        pausePicture.setOnTouchListener(this);

        // Must run after the timer views are found, since it sets their visibility and the time
        // text.
        resetTimer();

        sudokuNameView = root.findViewById(R.id.textSudokuName);
        sudokuNameView.setTextColor(Color.BLACK);
        sudokuNameView.setText("当前没有打开数独");
        tipView = root.findViewById(R.id.textPracticeTip);
        tipView.setText("提示：可打开保存的数独进行练习");
        defaultTextColor = tipView.getCurrentTextColor();

        favoriteDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/Favorite/";
        File dir = new File(favoriteDir);
        // The flag file has the same name as an asset that initSudokus copies; once it is in the
        // folder, the bundled puzzles are not copied again.
        File doneFlag = new File(favoriteDir + "init_done_187_1.flag");

        // Copies the bundled puzzles when the folder is new, or when it exists but the flag file
        // is still missing.
        if (!dir.exists()) {
            dir.mkdir();
            initSudokus(favoriteDir);
        } else {
            if (!doneFlag.exists()) {
                initSudokus(favoriteDir);
            }
        }

        // The preference is read only here; highlightApplied starts equal to it, so the first
        // click or touch does not push it again.
        loadHighlightSetting();

        highlightApplied = highlightEnabled;
        gridView.setEnableHighlight(highlightEnabled);

        // 练习模式，显示标记
        gridView.setEnableShowTags(true);

        return root;
    }

    /**
     * Setting timerStopped lets the worker thread's loop end after its current 100 ms sleep.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timerStopped = true;
    }

    /**
     * Copies every asset at the root of the app's assets whose name ends in ".sudo", plus the flag
     * file, into favoriteDir in 256-byte chunks, overwriting files of the same name. An
     * IOException stops the remaining copies and is only logged; if the flag has not been copied
     * yet, the whole copy runs again on the next start.
     */
    private void initSudokus(String favoriteDir) {
        try {
            String[] files = getContext().getAssets().list("");
            for (String filename : files) {
                if (filename.endsWith(".sudo") || filename.equals("init_done_187_1.flag")) {
                    InputStream is = getContext().getAssets().open(filename);
                    String dstName = favoriteDir + filename; // 目标文件名

                    // Both streams are closed however the copy ends.
                    try (is; OutputStream fos = new FileOutputStream(dstName)) {
                        byte[] buffer = new byte[256];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(tag + ".initFavorite", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Callback from the open dialog: removes name.sudo from favoriteDir when it exists and shows a
     * toast either way. The board and sudokuName stay as they are, even when the deleted puzzle is
     * the one open.
     */
    @Override
    public void deleteSudoku(String name) {
        String dstName = favoriteDir + "/" + name + ".sudo";  // 目标文件名
        File file = new File(dstName);
        if (file.exists()) {
            file.delete();
            Toast.makeText(getContext(), name + " 已删除", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), name + " not exist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits a 0-80 cell index into row index / 9 and column index % 9 (e.g. 40 is row 4, column
     * 4) and reports whether that cell was filled in the loaded puzzle.
     */
    public final boolean isGiven(int cellIndex) {
        String cellValue = givenGrid[cellIndex / 9][cellIndex % 9];
        return !cellValue.equals("0");
    }

    /**
     * With checkCompletion false, it judges a freshly loaded puzzle and sets puzzleValid. With
     * true, it is the check after each move and does nothing until all 81 cells hold a digit.
     */
    public void checkSolution(boolean checkCompletion)
    {
        // Scan the gridView for grid data
        int count = 0;

        int[][] sudokuGrid = new int[9][9];

        for (int r = 0; r < 9; r++)
        {
            for (int c = 0; c < 9; c++)
            {
                String value = gridView.cells[r][c].value;
                // Only single-character values are parsed; any longer value counts as an empty
                // cell and is not counted.
                int numValue = value.length() == 1 ? Integer.parseInt(value) : 0;
                sudokuGrid[r][c] = numValue;
                if (numValue != 0) ++count;
            }
        }

        // During play nothing is reported until the board is full, so a wrong digit in a partial
        // board is not flagged.
        if (checkCompletion && count < 81)
            return;

        // limit is set to 2; the branches below only need to tell zero, one and more than one
        // solution apart.
        SudokuSolver ss = new SudokuSolver(730, 324);
        ss.limit = 2;
        ss.solve(sudokuGrid);
        List solutions = ss.solutions;

        // No solution. For a loaded puzzle, the message says unsolvable for a partial grid or
        // wrong for a full one, and the puzzle is rejected. During play, a full board here means a
        // wrong entry, and puzzleValid stays true so the player can keep correcting.
        if (solutions.size() == 0) {
            tipView.setTextColor(Color.RED);
            if (!checkCompletion) {
                tipView.setText("此数独无解，请检查！");
                if (count == 81)
                    tipView.setText("此数独错误，请检查！");
                puzzleValid = false;
            }
            if (checkCompletion) {
                tipView.setText("解题错误，请检查！");
            }
        }
        else if (solutions.size() > 1)
        {
            // Several solutions set a message and reject the puzzle only for a freshly loaded one.
            tipView.setTextColor(Color.RED);
            if (!checkCompletion)
            {
                tipView.setText("此数独存在多个解，不能用于练习。");
                puzzleValid = false;
            }
        }
        else if (solutions.size() == 1)
        {
            tipView.setTextColor(defaultTextColor);
            if (!checkCompletion)
            {
                // A unique solution makes the puzzle playable, except when the loaded grid is
                // already full: it is then shown as solved and input stays disabled.
                puzzleValid = true;
                if (count == 81) {
                    tipView.setTextColor(Color.BLUE);
                    tipView.setText("提示：此数独已解");
                    puzzleValid = false;
                }
            }

            if (checkCompletion)
            {
                // A full board matching the unique solution ends the game: input is disabled, the
                // timer freezes at its current value and all pencil marks are removed.
                puzzleValid = false;
                timerPaused = true;
                tipView.setTextColor(Color.BLUE);
                tipView.setText("祝贺！您已成功解题该数独。");

                gridView.clearCandidates();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches by view id (save, open, pause, start, undo, redo, erase), and any remaining
        // Button is treated as a digit key. The highlight sync runs first for every click.
        if (highlightApplied != highlightEnabled)
        {
            gridView.setEnableHighlight(highlightEnabled);
           highlightApplied = highlightEnabled;
        }

        if (view.getId() == R.id.btnPraticeSave)
        {
            // Returns early when ActionThrottle reports this button id as throttled for a 1000 ms
            // window, so no dialog is built.
            if (ActionThrottle.isThrottled(view.getId(), 1000L)) {
                return;
            }

            //To avoid the case that an empty sudoku being saved.
            if (!hasDigits()) {
                return;
            }

            // Set default sudoku name for user.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            String todayStr = format.format(new Date());
            final String prefix = String.format("%s_", todayStr);
            // With a puzzle open, its name is offered, with "_" appended if it has none and is
            // under 16 characters. Otherwise the offer is today's yyyyMMdd date, "_" and one more
            // than the highest numeric suffix among saved names with that prefix.
            String name = "";
            if (!this.sudokuName.isEmpty()) {
                name = this.sudokuName;
                if (!name.endsWith("_") && name.length() < 16) {
                    name = name + "_";
                }
            } else {
                List<String> favoriteList = listSudokuNames();

                int maxVersion = 0;
                for (String sudokuName : favoriteList) {
                    if (sudokuName.startsWith(prefix)) {
                        int from = prefix.length();
                        if (sudokuName.length() > from) {
                            String rest = sudokuName.substring(from);
                            // For example, saved names prefix+"3", prefix+"7" and prefix+"old"
                            // give maxVersion 7 and the offer prefix+"8". Capping the suffix at 7
                            // digits keeps Integer.valueOf inside the int range, and the length
                            // check above rules out an empty suffix.
                            if (rest.length() < 8 &&
                                    Pattern.compile("[0-9]*").matcher(rest).matches()) {
                                int version = Integer.valueOf(rest);
                                if (version > maxVersion) {
                                    maxVersion = version;
                                }
                            }
                        }
                    }
                }

                name = prefix + String.valueOf(maxVersion + 1);
            }
            // The dialog calls saveSudoku with the name the user confirms.
            SaveSudokuDialog dlg = new SaveSudokuDialog(getContext(), name, this);
            dlg.show();
        }
        else if (view.getId() == R.id.btnPraticeOpen)
        {
            if (ActionThrottle.isThrottled(view.getId(), 1000L)) {
                return;
            }

            List<String> favoriteList = listSudokuNames();
            // Shows a toast instead of an empty list when the folder has no .sudo files.
            if (favoriteList.size() == 0) {
                Toast.makeText(getContext(), "当前没有数独文件。", Toast.LENGTH_SHORT).show();
                return;
            }

            // The fragment is passed as both the open and the delete listener of the dialog.
            OpenSudokuDialog dlg = new OpenSudokuDialog(getContext(), favoriteList, this,this);
            dlg.show();
        }
        else if (view.getId() == R.id.btnPlayTimerPause)
        {
            // Pausing works only on a playable puzzle whose timer is running; the pause picture is
            // shown and the start button replaces the pause button.
            if (puzzleValid && !timerPaused)
            {
                timerPaused = true;
                pauseButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.VISIBLE);
                pausePicture.setVisibility(View.VISIBLE);
            }
        }
        else if (view.getId() == R.id.btnPlayTimerStart)
        {
            if (puzzleValid && timerPaused) {
                timerPaused = false;
                pauseButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                pausePicture.setVisibility(View.INVISIBLE);
            }
        }
        else if (view.getId() == R.id.btnUndo) {
            // Undo replays one record backwards: the record moves to redoStack, then its opposite
            // is applied to the view. A digit typed into a cell that had candidates left two
            // records, so two undos are needed: the first clears the digit, the second restores
            // the candidates.
            if (!puzzleValid)
                return;
            if (undoStack!= null && undoStack.size() > 0 ) {
                ActionRecord record = undoStack.pop();
                redoStack.push(record);
                if(record.kind==0){
			        //value record, op -1: the value was cleared, put it back
			        //value record, op 1: the value was set, put back the previous one or clear the cell
                    gridView.selectCell(record.cellIndex);
			        if(record.op==-1){
                        gridView.setUserValue(record.cellIndex,record.values.iterator().next());
			        }else if(record.op==1){
			        	if(record.previous.size()==0){
			        		gridView.clearCell(record.cellIndex);
			        	}else{// previous has value
                            gridView.setUserValue(record.cellIndex,record.previous.iterator().next());
                        }
			        }

			    }else if(record.kind==1){
			    	//candidates record, op -1: the candidates were removed, put them back
			    	//candidates record, op 1: the candidates were added, remove them
                    gridView.selectCell(record.cellIndex);
			    	if(record.op==-1){
			    		// Candidate sets are changed directly on the cell, so invalidate is needed
			    		// to redraw the view.
			    		gridView.cells[record.cellIndex/9][record.cellIndex%9].candidates.addAll(record.values);
                        gridView.invalidate();
                    }else if(record.op==1) {
                        gridView.cells[record.cellIndex / 9][record.cellIndex % 9].candidates.removeAll(record.values);
                        gridView.invalidate();
                    }
			    }
                gridView.selectCell(record.cellIndex);
                clearTip();

                // Re-checks after each undo; as during play, it reports only once the board is
                // full.
                checkSolution(true);
            }
        }
        else if (view.getId() == R.id.btnRedo) {
            // Redo applies a record again in its original direction and moves it back onto
            // undoStack.
            if (!puzzleValid)
                return;
            if (redoStack!= null && redoStack.size() > 0 ) {
                ActionRecord record = redoStack.pop();
                undoStack.push(record);
                if(record.kind==0){

			        //value record, op 1: set the value again
			        //value record, op -1: clear the value again
                    gridView.selectCell(record.cellIndex);
			        if(record.op==1){
                        gridView.setUserValue(record.cellIndex,record.values.iterator().next());
			        }else if(record.op==-1){
                        gridView.clearCell(record.cellIndex);
			        }
			    }else if(record.kind==1){
			    	//candidates record, op 1: add the candidates again
			    	//candidates record, op -1: remove the candidates again
                    gridView.selectCell(record.cellIndex);
			    	if(record.op==1){
			    		gridView.cells[record.cellIndex/9][record.cellIndex%9].candidates.addAll(record.values);
                        gridView.invalidate();
                    }else if(record.op==-1){
                        gridView.cells[record.cellIndex / 9][record.cellIndex % 9].candidates.removeAll(record.values);
                        gridView.invalidate();
                    }
			    }
                gridView.selectCell(record.cellIndex);
                clearTip();
                checkSolution(true);
            }
        }
        else if (view.getId() == R.id.buttonErase) {

            // Erase needs a playable puzzle and a selected, editable cell. A cell holding a digit
            // records that digit for undo. An empty cell with candidates records and clears all of
            // them. An empty cell without candidates records nothing, but is still cleared.
            if (!puzzleValid)
                return;

            int index = gridView.selectedCell;
            if (index < 0) {
                Toast.makeText(getContext(), R.string.warn_not_click_cell_for_erase, Toast.LENGTH_SHORT).show();
                return;
            }

            //-- Check whether click cell is given digits
            if (isGiven(index)) {
                return;
            }

            //-- Erase operation
            if(!gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].value.equals("0")) {
                ActionRecord record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 0;
                record.op = -1;
                record.values.add(gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].value);
                undoStack.push(record);
                // Any new edit drops the redo history, since those records no longer follow from
                // the current board.
                redoStack.clear();
            }else {
                if (gridView.cells[gridView.selectedCell / 9][gridView.selectedCell % 9].candidates.size() > 0) {
                    //Produce a candidates undo record.
                    ActionRecord record = new ActionRecord();
                    record.cellIndex = gridView.selectedCell;
                    record.kind = 1;
                    record.op = -1;
                    record.values.addAll(gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates);
                    undoStack.push(record);
                    redoStack.clear();

                    gridView.cells[gridView.selectedCell / 9][gridView.selectedCell % 9].candidates.clear();
                }
            }
            gridView.clearCell(gridView.selectedCell);
            // currentGrid mirrors the change, so it stays in step with the view for later
            // refreshGrid calls.
            currentGrid[gridView.selectedCell/9][gridView.selectedCell%9]="0";
            gridView.selectCell(gridView.selectedCell);
            showEraseTip();
        }
        else if (view.getClass().toString().contains("Button")) {

            // Every Button reaching this branch is taken as a digit key, and its text must lie
            // between "1" and "9" by string comparison.
            if (!puzzleValid)
                return;

            //-- inputted value checking --------------------------
            Button btn = (Button)view;
            String value = btn.getText().toString();
            if (value.compareTo("1") < 0 || value.compareTo("9") > 0) {
                return;
            }

            int index = gridView.selectedCell;
            if (index < 0) {
                Toast.makeText(getContext(), R.string.warn_not_click_cell_for_input, Toast.LENGTH_SHORT).show();
                return;
            }

            //-- Check whether click cell is given digits
            if (isGiven(index)) {
                return;
            }

            // Candidates are wiped before the digit goes in, so two records are pushed: the
            // candidate removal first, then the value set with no previous value. Undo pops the
            // value record first and clears the cell, and a second undo brings the candidates
            // back.
            if (gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates.size() > 0) {
                //Produce a candidates undo record.
                ActionRecord record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 1;
                //undo restore the saved candidates.
                record.op = -1;
                record.values.addAll(gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates);
                undoStack.push(record);

                gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates.clear();

                record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 0;
                record.op = 1;
                record.values.add(value);
                undoStack.push(record);
                redoStack.clear();
            } else {
                // Without candidates, one record covers the change; a digit already in the cell is
                // kept in previous so undo can restore it. For example, replacing 4 with 7 stores
                // values [7] and previous [4].
                ActionRecord record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 0;
                record.op = 1;
                if(!gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].value.equals("0")){
                    //Keep the replaced value for undo
                    record.previous.add(gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].value);
                }
                record.values.add(value);
                undoStack.push(record);
                redoStack.clear();
            }

            gridView.setUserValue(gridView.selectedCell, value);
            currentGrid[gridView.selectedCell/9][gridView.selectedCell%9]=value;
            gridView.selectCell(gridView.selectedCell);
            showEraseTip();

            // Auto check solution status.
            checkSolution(true);
            //------------------------------------------------------
        }
    }

    /**
     * Toggles the pressed digit as a candidate of the selected editable cell. A digit already in
     * the cell is cleared first with its own undo record, so one long press can push two records.
     * Returning true consumes the long click, so onClick does not fire for it.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getClass().toString().contains("Button")) {
            if (!puzzleValid)
                return true;

            //-- inputted value checking --------------------------
            Button btn = (Button)view;
            String value = btn.getText().toString();
            if (value.compareTo("1") < 0 || value.compareTo("9") > 0) {
                return true;
            }

            // Check whether a cell is selected for input
            if (gridView.selectedCell < 0) {
                Toast.makeText(getContext(), R.string.warn_not_click_cell_for_input, Toast.LENGTH_SHORT).show();
                return true;
            }

            //---
            //-- Check whether click cell is given digits
            if (isGiven(gridView.selectedCell)) {
                return true;
            }

            //---
            //-- If cell already has a value, clear value.------------------
            //-- value's effect is higher than candidate's, so clear value firstly
            if(!gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].value.equals("0")){
                //** undo record update
                ActionRecord record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 0;
                //undo restores the saved value
                record.op = -1;
                record.values.add(gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].value);

                undoStack.push(record);
                redoStack.clear();
                // Performs clear value now:
                gridView.clearCell(gridView.selectedCell);
                currentGrid[gridView.selectedCell/9][gridView.selectedCell%9]="0";
            }

            //---
            if(gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates.contains(value)) {
                ActionRecord record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 1;
                record.op = -1;
                //undo restores the candidate
                record.values.add(value);

                undoStack.push(record);
                redoStack.clear();
                gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates.remove(value);
            }else {
                ActionRecord record = new ActionRecord();
                record.cellIndex = gridView.selectedCell;
                record.kind = 1;
                record.op = 1;
                //undo removes the candidate
                record.values.add(value);
                undoStack.push(record);
                redoStack.clear();
                gridView.cells[gridView.selectedCell/9][gridView.selectedCell%9].candidates.add(value);
            }
            gridView.selectCell(gridView.selectedCell);
            clearTip();

            // User Long click inputting candidates, turn off the hints...
            showHints = false;
            //------------------------------------------------------
        }
        return true;
    }

    /**
     * For the grid, applies a changed highlight setting and returns false, so the grid still
     * receives the touch. For the pause picture, returns true, consuming the touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.sudokuViewPractice) {
            if (highlightApplied != highlightEnabled) {
                gridView.setEnableHighlight(highlightEnabled);
               highlightApplied = highlightEnabled;
            }
            return false;
        }
        return true;
    }

    /**
     * Called after undo, redo and candidate edits; a following checkSolution call may overwrite
     * the blank tip.
     */
    public final void clearTip() {
        tipView.setText(" ");
    }

    /**
     * Writes the long-press hint in the default colour after input and erase, unless showHints has
     * been turned off.
     */
    public final void showEraseTip() {
        if (showHints) {
            tipView.setTextColor(defaultTextColor);
            tipView.setText("提示：长按数字按钮即为标记/取消标记");
        }
    }

    /**
     * Returns the saved puzzle names without the .sudo extension, in plain string order, so "x_10"
     * comes before "x_2". When dir.list returns null, as for a missing folder, the list is empty.
     */
    public final List<String> listSudokuNames() {
        List<String> favoriteList = new ArrayList<>();
        File dir = new File(favoriteDir);
        String[] sudokuFiles = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // Any file name containing ".sudo" is accepted, and the replace below removes
                // every occurrence of it from the name.
                if (s.contains(".sudo")) {
                    return true;
                }
                return false;
            }
        });

        if (sudokuFiles != null && sudokuFiles.length > 0) {
            for (String filename : sudokuFiles) {
                String name = filename.replace(".sudo", "");
                favoriteList.add(name);
            }

            favoriteList.sort(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String str1 = (String) o1;
                    String str2 = (String)o2;
                    return str1.compareTo(str2);
                }
            });
        }

        return favoriteList;
    }

    /**
     * Puts the timer in its paused, zeroed state: the pause button is shown, and the start button
     * and pause picture are hidden. The text has no tenths digit, unlike the handler's format.
     */
    public final void resetTimer() {
        timerPaused = true;
        pauseButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        pausePicture.setVisibility(View.INVISIBLE);

        elapsedTicks = 0;
        timeView.setText("00:00:00");
    }

    /**
     * Starts the single worker thread and the handler that formats the time. The no-argument
     * Handler binds to the calling thread's looper, so this must be called on the UI thread for
     * handleMessage to update timeView.
     */
    @SuppressLint("HandlerLeak")
    public final void startTimer() {
        // timerNotStarted is never set back to true, so at most one worker thread is started per
        // fragment; later loads only resume it through timerPaused.
        timerNotStarted = false;//user can start a new timer only, in case that the timer may has been started.

        timerPaused = false;

        //-- Start A timer Thread --------------------------------
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // Checked again here because a tick sent just before pausing can arrive after
                    // timerPaused is set; the time is then redrawn without counting.
                    if (!timerPaused)
                        elapsedTicks++;

                    long ticks = elapsedTicks;

                    long h = 0;
                    long m = 0;
                    long s = 0;
                    long t = 0;

                    // For example, elapsedTicks 37251 gives t = 1 and 3725 seconds, then h = 1, m
                    // = 2, s = 5, shown as "01:02:05.1". Hours are not capped at 24.
                    t = ticks % 10;
                    ticks = ticks / 10;
                    h = ticks / 3600;
                    ticks = ticks - h * 3600;
                    m = ticks / 60;
                    ticks = ticks - m * 60;
                    s = ticks;

                    String hh = String.valueOf(h);
                    String mm = String.valueOf(m);
                    String ss = String.valueOf(s);

                    if (h < 10)
                        hh = "0" + h;
                    if (m < 10)
                        mm = "0" + mm;
                    if (s < 10)
                        ss = "0" + ss;

                    String tm = hh + ":" + mm + ":" + ss + "." + t;
                    timeView.setText(tm);
                }
            }
        };

        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when the fragment is destroyed; while paused it keeps waking every
                // 100 ms and only stops posting messages.
                while (!timerStopped){
                    try {
                        Thread.sleep(100); //1/10秒
                        if (!timerPaused) {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(tag, e.getMessage());
                    }
                }

            }
        });
        workerThread.start();

    }

    /**
     * Callback from the open dialog. It reads name.sudo with one read of at most 200 characters,
     * skips commas and fills the grid row by row, so a file written by saveSudoku fits: 81 values
     * each followed by a comma make 162 characters. All loaded digits become givens, including
     * those the player entered before saving.
     */
    @Override
    public void loadSudoku(String name) {
        String dstName = favoriteDir + "/" + name  + ".sudo"; // 目标文件名

        FileReader fr = null;

        try {
            fr = new FileReader(dstName);
            char[] cbuf = new char[200];
            int len = fr.read(cbuf, 0, cbuf.length);

            // 行、列变量
            String data[][] = new String[9][9];

            // 逐个赋值
            int i = 0;
            for (int j = 0; j < len; j++)
            {
                if (cbuf[j] == ',')
                    continue;

                int r = i / 9;   // 行
                int c = i % 9;   // 列
                data[r][c] = String.valueOf(cbuf[j]);
                ++i;
            }

            // Order matters: the view is cleared and refilled, lastGrid and currentGrid take the
            // new data, and only then does givenGrid, which isGiven reads, change.
            gridView.clearBoard();
            refreshGrid(data, false);
            copyGrid(data, givenGrid);

            sudokuNameView.setTextColor(Color.BLACK);
            sudokuNameView.setText(name);
            sudokuName = name;
            clearTip();
            showEraseTip();

            // Clear undo stack
            undoStack.clear();
            redoStack.clear();

            // Reset timer state
            resetTimer();

            // resetTimer has left the timer paused at zero. A valid puzzle then starts the thread
            // the first time or just unpauses it, so the time restarts from zero on each load; an
            // invalid puzzle keeps it paused.
            checkSolution(false);
            if (puzzleValid) {
                if (timerNotStarted) {
                    startTimer();
                } else {
                    timerPaused = false; //Timer thread already running: resume it
                }
            } else {
                timerPaused = true;
            }

        } catch (FileNotFoundException e) {
            // Opening and reading happen before the board is touched, so after a failure the
            // previous puzzle stays shown.
            e.printStackTrace();
            Toast.makeText(getContext(), name + " 打开失败", Toast.LENGTH_SHORT).show();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), name + " 打开失败", Toast.LENGTH_SHORT).show();

            return;
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "fr.close() failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts the cells whose value is not "0"; with none, it shows a warning toast and returns
     * false, so callers can simply return.
     */
    public final boolean hasDigits()
    {
        // Scan the gridView for grid data
        int count = 0;
        for (int r = 0; r < 9; r++)
        {
            for (int c = 0; c < 9; c++)
            {
                String currValue  = gridView.cells[r][c].value;
                if (!currValue.equals("0")) ++count;
            }
        }

        boolean isEmpty = count < 1;
        if (isEmpty) {
            Toast.makeText(getContext(), R.string.EMPTY_DIGITS_WARN, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Callback from the save dialog. It refuses a blank name or an empty board, then writes each
     * of the view's 81 cell values in row order, followed by a comma, to name.sudo, replacing any
     * file with that name. The name is shown and kept as sudokuName only after a successful write.
     */
    @Override
    public void saveSudoku(String name) {
        if (name != null && name.trim().isEmpty()) {
            Toast.makeText(getContext(), "保存名不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }

        //To avoid the case that an empty sudoku being saved.
        if (!hasDigits()) {
            return;
        }

        String dstName = favoriteDir + "/" + name + ".sudo"; // 目标文件名

        FileWriter fw = null;
        try {
            File file = new File(favoriteDir);
            // Recreates the folder when it no longer exists.
            if (!file.exists())
                file.mkdir();

            // 行、列变量
            int r=0, c =0;//row, column

            String data = "";
            for (r = 0; r < 9; r++) {
                for (c = 0; c < 9; c++) {

                    String currValue  = gridView.cells[r][c].value;
                    data += currValue + ",";
                }
            }

            fw = new FileWriter(dstName);
            fw.write(data);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), name + " 保存失败", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try {
                if (fw != null)
                {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "fw.close() failed.", Toast.LENGTH_SHORT).show();
            }
        }

        sudokuNameView.setText(name);
        sudokuName = name;
        Toast.makeText(getContext(), name + " 已保存", Toast.LENGTH_SHORT).show();
    }

    /**
     * With resetGrid false, as loadSudoku uses it, lastGrid becomes the new values; with true, the
     * board as it stood (currentGrid) is copied into lastGrid first. currentGrid always becomes
     * values, and then the view is updated.
     */
    public void refreshGrid(String[][] values, boolean resetGrid) {
        if (resetGrid) {
            // Backup the last grid data for reset use
            copyGrid(currentGrid, lastGrid);
        } else {
            // Backup the new loaded grid data as last grid data.
            copyGrid(values, lastGrid);
        }
        // Backup loaded grid as current grid
        copyGrid(values, currentGrid);

        gridView.setBoard(values, resetGrid);
    }

    /**
     * Copies the 81 string references cell by cell into an existing array, so dst must already be
     * 9 by 9.
     */
    public final void copyGrid(String[][] src, String[][] dst) {
        for (int r = 0; r< 9; r++) {
            for (int c = 0; c < 9; c++) {
                dst[r][c] = src[r][c];
            }
        }
    }

    /**
     * Reads the "enable.highlight" flag from the private "settings" preferences, using true when
     * it was never stored.
     */
    public void loadHighlightSetting() {
        SharedPreferences sharedPref = getContext().
                getSharedPreferences("settings", Context.MODE_PRIVATE);
        highlightEnabled = sharedPref.getBoolean("enable.highlight", true);
    }
}
