/*
 * Runs the home screen of a Sudoku app. It sizes and wires a 9×9 board view, takes digit and erase
 * input, and solves the puzzle with SudokuSolver. In step mode it instead searches for one
 * human-style deduction, shows it, and fills the digit after a delay. Three string grids follow
 * the board: workingGrid tracks what is shown, baseGrid often holds the state one edit earlier,
 * and lastGrid is the point Undo restores. Puzzles are saved as .sudo files in a Favorite folder,
 * and scanned puzzles arrive through onActivityResult once any permission prompt has resumed in
 * onRequestPermissionsResult. Solve, Next, camera and image actions are counted against
 * PurchaseState limits until a purchase is recorded.
 */
package com.prilavel.shudu.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.util.BitmapScaler;

import app.sudoku.SolveHint;
import app.sudoku.SudokuSolver;
import app.sudoku.SudokuSolver2;
import app.sudoku.core.billing.iap.PurchaseState;
import app.sudoku.core.grid.SudokuCell;
import app.sudoku.core.grid.dialog.OpenSudokuDialog;
import app.sudoku.core.grid.dialog.SaveSudokuDialog;
import app.util.throttle.ActionThrottle;

import com.prilavel.shudu.R;
import com.prilavel.shudu.camera.CameraView;
import com.prilavel.shudu.ui.SudokuNineGridView;
import com.prilavel.shudu.ui.settings.SettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeFragment extends Fragment implements View.OnTouchListener,
        View.OnClickListener, SaveSudokuDialog.SaveListener, OpenSudokuDialog.OpenListener,
        OpenSudokuDialog.DeleteListener {

    /**
     * Log tag. Besides logging, it prefixes the asset-copy error log and is passed as the
     * call_from extra when an image goes to the edit activity.
     */
    public String tag = HomeFragment.class.getSimpleName();

    /**
     * screenWidth is the display width in pixels, and gridSize is that width less the board
     * layout's start and end margins. onCreateView sets both and uses gridSize as the board height
     * so the board is square.
     */
    public int screenWidth = 0;
    public int gridSize = 0;

    public View rootView;
    public ConstraintLayout mainLayout;
    public ConstraintLayout playLayout;
    public TextView textLevelDesc;
    public TextView labelLevelDesc;

    public SudokuNineGridView sudokuView;
    public CheckBox humanMethodCheck;
    public CheckBox showTagsCheck;
    public ImageButton cameraButton;
    public Button solveButton;
    public Button nextButton;
    public Button previousButton;
    public ImageButton undoButton;
    public ImageButton resetButton;

    /**
     * Row-major 9×9 string grids indexed [row][column], where "0" marks an empty cell. All three
     * are seeded from the view's cells in onCreateView. workingGrid follows what is shown. Digit
     * input, erase and each hint fill copy workingGrid into baseGrid just before changing it, so
     * in those paths baseGrid lags one edit behind.
     */
    public String[][] baseGrid = new String[9][9];
    public String[][] workingGrid = new String[9][9];
    /**
     * Restore point for Undo. It takes a loaded, scanned or reset board and the user's own digits
     * and erases, but not values written by solve(), so Undo keeps user entries and drops solver
     * fills.
     */
    public String[][] lastGrid = new String[9][9];
    /**
     * Cell indices (row * 9 + column) of filled hints. solve() pushes them in step mode and
     * Previous pops them; Reset, Solve, Undo, loading and scanning clear the stack.
     */
    public Stack<Integer> history = new Stack<>();
    /**
     * solve() rejects a board with more than maxDigits givens, so 80 turns away only a full
     * 81-cell board, and the warning shows maxDigits + 1 = 81. minDigits is the lower bound; its 6
     * is replaced by loadSettings on both exits of onCreateView, where the stored default is 17.
     */
    public int maxDigits = 80;
    public int minDigits = 6;
    /**
     * Milliseconds solve() waits before writing a hint's digit. loadSettings replaces it from
     * preferences, and only a value above 200 also marks the hinted cell as unknown first.
     */
    public int animateLatency = 200;
    /**
     * Step methods in the order solve() tries them after its built-in last-digit check;
     * loadSettings fills the list from a comma-separated preference.
     */
    public List<String> solveMethods = new ArrayList<>();
    public SharedPreferences preferences;
    /**
     * Built once over the view's cell array. calcAllPossibles is called after each board change so
     * that the step search in solve(), which reads solver.grid, sees current candidates.
     */
    public SudokuSolver2 solver;
    public String favoriteDir;
    /**
     * Name of the last loaded or saved puzzle. It stays empty until one of those succeeds, and
     * after that the Favorite button offers it again as the save name.
     */
    public String currentName = "";
    /**
     * highlightSetting is the stored preference, and highlightActive is what was last passed to
     * setEnableHighlight. onClick and onTouch compare the two and re-apply the setting when they
     * differ.
     */
    public boolean highlightSetting = false;
    public boolean highlightActive = false;

    /**
     * Free-use limit. Solve stops at a solveCount of 12, and camera and image import stop at a
     * cameraCount of 12 / 2 = 6. Next uses its own fixed limit of 16 instead.
     */
    public long purchaseThreshold = 12;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets up all state once. Every control's click goes to this fragment's onClick, the board
        // is made square, the three grids are seeded from the view, and bundled puzzles are copied
        // to the Favorite folder on first run. Both exits below load settings and apply the
        // highlight preference, so setup added later must come before both returns.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        labelLevelDesc = rootView.findViewById(R.id.label_level_desc);
        textLevelDesc = rootView.findViewById(R.id.text_level_desc);
        textLevelDesc.setTextColor(Color.BLACK);
        cameraButton = rootView.findViewById(R.id.btnCamera);
        solveButton = rootView.findViewById(R.id.btnSolve);
        previousButton = rootView.findViewById(R.id.btnPrevious);
        nextButton = rootView.findViewById(R.id.btnNext);
        undoButton = rootView.findViewById(R.id.btnUndo);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        rootView.findViewById(R.id.btnUndo).setOnClickListener(this);
        resetButton = rootView.findViewById(R.id.btnReset);
        resetButton.setOnClickListener(this);
        rootView.findViewById(R.id.btnFavorite).setOnClickListener(this);
        rootView.findViewById(R.id.btnFavoriteOpen).setOnClickListener(this);
        rootView.findViewById(R.id.btnCamera).setOnClickListener(this);
        rootView.findViewById(R.id.btnImages).setOnClickListener(this);
        rootView.findViewById(R.id.btnSolve).setOnClickListener(this);

        rootView.findViewById(R.id.buttonErase).setOnClickListener(this);
        rootView.findViewById(R.id.chkHumanMethod).setOnClickListener(this);
        rootView.findViewById(R.id.chkShowTags).setOnClickListener(this);

        rootView.findViewById(R.id.button1).setOnClickListener(this);
        rootView.findViewById(R.id.button2).setOnClickListener(this);
        rootView.findViewById(R.id.button3).setOnClickListener(this);
        rootView.findViewById(R.id.button4).setOnClickListener(this);
        rootView.findViewById(R.id.button5).setOnClickListener(this);
        rootView.findViewById(R.id.button6).setOnClickListener(this);
        rootView.findViewById(R.id.button7).setOnClickListener(this);
        rootView.findViewById(R.id.button8).setOnClickListener(this);
        rootView.findViewById(R.id.button9).setOnClickListener(this);

        getResources().getDrawable(R.drawable.textview_border_gray, null);
        getResources().getDrawable(R.drawable.textview_border_white, null);
        getResources().getDrawable(R.drawable.textview_border_lightblue, null);
        getResources().getDrawable(R.drawable.textview_border_brightblue, null);

        mainLayout = rootView.findViewById(R.id.mainLayout);

        // The board height is set to gridSize. For example, a 1080-pixel-wide screen with 16-pixel
        // margins on each side gives a height of 1048.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mainLayout.getLayoutParams();
        gridSize = screenWidth - lp.getMarginStart() - lp.getMarginEnd();
        lp.height = gridSize;
        mainLayout.setLayoutParams(lp);

        sudokuView = rootView.findViewById(R.id.sudokuView);
        sudokuView.setOnTouchListener(this);

        // Seeds all three grids from the view's initial values so that Undo, Erase and digit input
        // start from matching state.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                baseGrid[i][j] = sudokuView.cells[i][j].value;
                workingGrid[i][j] = baseGrid[i][j];
                lastGrid[i][j] = baseGrid[i][j];
            }
        }

        playLayout = rootView.findViewById(R.id.playLayout);
        // The step-mode controls stay hidden until the human-method box is checked.
        playLayout.setVisibility(View.INVISIBLE);
        humanMethodCheck = rootView.findViewById(R.id.chkHumanMethod);
        showTagsCheck = rootView.findViewById(R.id.chkShowTags);

        labelLevelDesc.setText(R.string.label_hard_level_ETA);
        textLevelDesc.setText(R.string.text_default_tip);

        solver = new SudokuSolver2(sudokuView.cells);
        // Copying is skipped only when the folder, the init flag and both .skytxt files are all
        // present. If any one is missing, every matching asset is copied again, overwriting files
        // of the same name.
        favoriteDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/Favorite/";
        File dir = new File(favoriteDir);
        File flag = new File(favoriteDir + "init_done_187_1.flag");
        File file1 = new File(favoriteDir + "privacy_policy.skytxt");
        File file2 = new File(favoriteDir + "subject_vip.skytxt");
        if (dir.exists() == true && flag.exists() == true && file1.exists() == true && file2.exists() == true) {
            loadSettings();
            highlightActive = highlightSetting;
            sudokuView.setEnableHighlight(highlightActive);
            return rootView;
        } else {
            if (dir.exists() == false) {
                dir.mkdir();
            }
        }

        try {
            // list("") lists the asset root. An IOException on any asset ends the loop, so later
            // assets are not copied, but settings still load below.
            String subFileName[] = getContext().getAssets().list("");
            for (String sub : subFileName) {
                //copy bundled puzzles and marker files to the favorite dir.
                if (sub.endsWith(".sudo") == true || sub.equals("init_done_187_1.flag") == true || sub.endsWith(".skytxt") == true) {
                    InputStream in = getContext().getAssets().open(sub);
                    String outstr;

                    outstr = favoriteDir + sub;

                    // Both streams are closed however the copy ends.
                    try (in; OutputStream out = new FileOutputStream(outstr)) {
                        // Copies in 256-byte blocks until read returns -1 at the end of the asset.
                        byte[] buf = new byte[256];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                }
            }
        } catch (IOException ex) {
            Log.e(tag + ".initFavorite", ex.getMessage());
            ex.printStackTrace();
        }

        loadSettings();
        highlightActive = highlightSetting;
        sudokuView.setEnableHighlight(highlightActive);

        return rootView;
    }

    /**
     * Copies the 81 entries cell by cell, and both arrays must already be 9 by 9. Because only the
     * entries are copied, later assignments into one array do not change the other.
     */
    public final void copyGrid(String[][] fromGrid, String[][] toGrid) {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                toGrid[i][j] = fromGrid[i][j];
            }
        }
    }

    /**
     * Blanks the status text with three spaces. Solve, Next, Previous and loadSudoku call it
     * before a new status is written.
     */
    public final void clearStatus() {
        textLevelDesc.setText("   ");
    }

    /**
     * Returns save names sorted by String.compareTo with ".sudo" removed, so "a_3.sudo" becomes
     * "a_3". Any name containing ".sudo" passes the filter. If the folder is missing, File.list
     * returns null and the result is an empty list.
     */
    public final List<String> listSaves() {
        List<String> arr = new ArrayList<>();
        File f = new File(favoriteDir);
        String[] files = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(".sudo");
            }
        });

        if (files != null && files.length > 0) {
            for (String s : files) {
                arr.add(s.replace(".sudo", ""));
            }
            arr.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
        }
        return arr;
    }

    /**
     * Counts cells whose value is not "0"; any other value, "?" included, makes the board
     * non-empty.
     */
    public final boolean isBoardEmpty() {
        int n = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (sudokuView.cells[i][j].value.equals("0") == false) {
                    n++;
                }
            }
        }
        if (n < 1)
            return true;
        return false;
    }

    /**
     * Toasts a warning and returns false on an empty board. Favorite and saveSudoku stop when it
     * returns false.
     */
    public final boolean checkNotEmpty() {
        if (this.isBoardEmpty() == true) {
            Toast.makeText(getContext(), R.string.EMPTY_DIGITS_WARN, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Resumes a camera action (code 45) or an image action (code 54) after the permission prompt.
     * Any denied permission shows a toast and stops the action. An empty grantResults array leaves
     * ok true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 45 || requestCode == 54) {
            boolean ok = true;
            for (int it : grantResults) {
                if (it != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    break;
                }
            }
            if (ok == false) {
                Toast.makeText(getContext(), "请先授权相机和存储访问", Toast.LENGTH_LONG).show();
                Log.d(tag, "***请先授权相机和存储访问");
                return;
            }
            // The camera button is hidden and shown again 2000 ms later by a Handler on this
            // thread's looper, while tags are turned off before the camera opens.
            if (requestCode == 45) {
                cameraButton.setVisibility(View.INVISIBLE);
                showTagsCheck.setChecked(false);
                sudokuView.setEnableShowTags(false);
                openCamera();
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraButton.setVisibility(View.VISIBLE);
                    }
                }, 2000);
            } else {
                showTagsCheck.setChecked(false);
                sudokuView.setEnableShowTags(false);
                this.openImagePicker();
            }
        }
    }

    @Override
    public void onClick(View view) {

        //if highlightSetting changed in SettingsFragment
        if (highlightActive != highlightSetting) {
            sudokuView.setEnableHighlight(highlightSetting);
            highlightActive = highlightSetting;
        }

        // Reset clears the board, turns tags off and empties history, so Previous has nothing to
        // step back through.
        if (view.getId() == R.id.btnReset) {
            textLevelDesc.setTextColor(Color.BLACK);
            labelLevelDesc.setText(R.string.label_hard_level_ETA);
            textLevelDesc.setText(R.string.tip_reset);

            showTagsCheck.setChecked(false);
            sudokuView.setEnableShowTags(false);
            this.resetBoard();

            history.clear();
        } else if (view.getId() == R.id.btnSolve) {
            // Unpurchased use of Solve is capped at purchaseThreshold. At the cap, the purchase
            // screen opens only when PurchaseState.status is 0, but the click returns in every
            // case, so Solve does nothing until purchased is set.
            if (!PurchaseState.INSTANCE.purchased) {
                long cnt = PurchaseState.INSTANCE.solveCount;
                if (cnt >= purchaseThreshold) {
                    if (PurchaseState.INSTANCE.status == 0) {
                        PurchaseState.INSTANCE.requestPurchase();
                        Intent intent = new Intent(getContext(), PurchaseActivity.class);
                        intent.putExtra("type", "purchase");
                        startActivity(intent);
                    }
                    return;
                }
            }
            // Unlike Next, Solve empties history after solve(), so Previous cannot pop hint cells
            // from before the full solve.
            this.clearStatus();
            this.solve();

            this.history.clear();
        } else if (view.getId() == R.id.btnNext) {

            // nextFloat() lies in [0, 1), so multiplying by 1 and casting to long gives 0, and n
            // is 16 on every click.
            long n = 0;
            Random random = new Random();
            n = (long) (random.nextFloat() * 1) + 16;

            if (!PurchaseState.INSTANCE.purchased) {
                // Unpurchased users can step with Next for 16 hints in all.
                if (PurchaseState.INSTANCE.hintCount >= n) {
                    if (PurchaseState.INSTANCE.status == 0) {
                        PurchaseState.INSTANCE.requestPurchase();
                        Intent intent = new Intent(getContext(), PurchaseActivity.class);
                        intent.putExtra("type", "purchase");
                        startActivity(intent);
                    }
                    return;
                }
            }

            // Next keeps history, so each hint cell solve() pushes can be walked back with
            // Previous.
            this.clearStatus();
            this.solve();
        } else if (view.getId() == R.id.btnCamera) {

            // Order matters: throttle first, then the purchase limit, then permissions. A request
            // started here resumes in onRequestPermissionsResult with code 45.
            if (ActionThrottle.isThrottled(-1, 2000L))
                return;

            // cameraCount is shared by camera and image import, so six successful imports of
            // either kind reach the cap of 12 / 2.
            if (!PurchaseState.INSTANCE.purchased) {
                long cnt = PurchaseState.INSTANCE.cameraCount;
                if (cnt >= (this.purchaseThreshold / 2)) {
                    if (PurchaseState.INSTANCE.status == 0) {
                        PurchaseState.INSTANCE.requestPurchase();
                        Intent intent = new Intent(getContext(), PurchaseActivity.class);
                        intent.putExtra("type", "purchase");
                        startActivity(intent);
                    }
                    return;
                }
            }

            if (BitmapScaler.checkAndRequestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 45) == false) {
                return;
            }

            // With permissions already held, this path does the same as the code-45 resume: tags
            // are turned off, then the camera opens.
            Toast.makeText(getContext(), "正在启动相机......", Toast.LENGTH_SHORT).show();
            showTagsCheck.setChecked(false);
            sudokuView.setEnableShowTags(false);
            this.openCamera();
        } else if (view.getId() == R.id.btnImages) {
            // Image import follows the camera's order: throttle, then the shared cameraCount
            // limit, then the permission check, with code 54 for the resume.
            if (ActionThrottle.isThrottled(-1, 2000L))
                return;

            if (!PurchaseState.INSTANCE.purchased) {
                long cnt = PurchaseState.INSTANCE.cameraCount;
                if (cnt >= (this.purchaseThreshold / 2)) {
                    if (PurchaseState.INSTANCE.status == 0) {
                        PurchaseState.INSTANCE.requestPurchase();
                        Intent intent = new Intent(getContext(), PurchaseActivity.class);
                        intent.putExtra("type", "purchase");
                        startActivity(intent);
                    }
                    return;
                }
            }

            if (BitmapScaler.checkAndRequestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 54) == false) {
                return;
            }

            showTagsCheck.setChecked(false);
            sudokuView.setEnableShowTags(false);
            this.openImagePicker();
        } else if (view.getId() == R.id.btnPrevious) {
            // Pops the last hinted cell and clears it. If another entry remains, that cell is
            // cleared too and solve() runs again, pushing its new hint. With history [a, b, c],
            // cells c and b are cleared, one new hint h is filled, and history becomes [a, h].
            // With a single entry, only that cell is cleared and the first-step message shows.
            if (!this.history.isEmpty()) {
                this.clearStatus();
                int selectedCell = this.history.pop();
                sudokuView.selectCell(selectedCell);
                // An empty SolveHint replaces the shown hint before the cell is cleared.
                SolveHint hint = new SolveHint();
                sudokuView.setHint(hint);
                sudokuView.clearCell(sudokuView.selectedCell);
                workingGrid[sudokuView.selectedCell / 9][sudokuView.selectedCell % 9] = "0";

                // Here workingGrid is updated first, so baseGrid ends equal to it. Candidates are
                // recomputed for the cleared cell before any new search.
                this.copyGrid(workingGrid, baseGrid);
                solver.calcAllPossibles();

                if (this.history.isEmpty() == false) {
                    selectedCell = this.history.pop();
                    sudokuView.selectCell(selectedCell);
                    sudokuView.clearCell(sudokuView.selectedCell);
                    workingGrid[sudokuView.selectedCell / 9][sudokuView.selectedCell % 9] = "0";

                    this.copyGrid(workingGrid, baseGrid);
                    this.clearStatus();
                    this.solve();
                } else {
                    textLevelDesc.setTextColor(Color.BLACK);
                    labelLevelDesc.setText(R.string.label_hard_level_ETA);
                    textLevelDesc.setText("已是第一步");
                }
            } else {
                textLevelDesc.setTextColor(Color.BLACK);
                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                textLevelDesc.setText("当前没有上一步");
            }
        } else if (view.getId() == R.id.btnFavorite) {

            if (ActionThrottle.isThrottled(-1, 2000L))
                return;

            if (this.checkNotEmpty() == false)
                return;

            // Default save names take the form yyyyMMdd_N for today's date. With saves P_1, P_3
            // and P_x, where P is today's prefix, P_x fails the digit test and n ends at 3, giving
            // P_4. A save named just the prefix fails the length test.
            DateFormat format = new SimpleDateFormat("yyyyMMdd");
            long n = 0;
            String strDate = format.format(new Date());
            String prefix = String.format("%s_", strDate);

            String saveName = "";
            // A reused name gets a trailing "_" when it lacks one and is shorter than 16
            // characters, so "abc" is offered as "abc_".
            if (currentName.isEmpty() == false) {
                saveName = currentName;
                if (saveName.endsWith("_") == false && saveName.length() < 16) {
                    saveName = saveName + "_";
                }
            } else {
                List<String> arr = listSaves();
                for (String fn : arr) {
                    if (fn.startsWith(prefix) == false || fn.length() <= prefix.length())
                        continue;
                    String last = fn.substring(prefix.length());
                    if (last.length() >= 8)
                        continue;
                    // Suffixes of 8 or more characters were skipped above, so an all-digit suffix
                    // here has at most 7 digits and fits Integer.valueOf.
                    Pattern pattern = Pattern.compile("[0-9]*");
                    Matcher isNum = pattern.matcher(last);
                    if (!isNum.matches())
                        continue;
                    int x = Integer.valueOf(last);
                    if (x > n)
                        n = x;
                }
                saveName = prefix + String.valueOf(n + 1);
            }

            (new SaveSudokuDialog(this.getContext(), saveName, this)).show();

        } else if (view.getId() == R.id.btnFavoriteOpen) {
            // The open dialog gets this fragment as both its open and delete listener, so choices
            // come back to loadSudoku and deleteSudoku.
            List<String> arr = listSaves();
            if (arr.size() == 0) {
                Toast.makeText(this.getContext(), "当前没有数独文件。", Toast.LENGTH_SHORT).show();
                return;
            }

            (new OpenSudokuDialog(this.getContext(), arr, this, this)).show();
        } else if (view.getId() == R.id.btnUndo) {
            // The tip depends on the board before it is restored: an empty board gets the default
            // tip, any other gets the solve tip.
            if (this.isBoardEmpty() == true) {
                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                textLevelDesc.setTextColor(Color.BLACK);
                textLevelDesc.setText(getResources().getString(R.string.text_default_tip));
            } else {
                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                textLevelDesc.setTextColor(Color.BLACK);
                textLevelDesc.setText(getResources().getString(R.string.solve_default_tip));
            }

            showTagsCheck.setChecked(false);
            sudokuView.setEnableShowTags(false);
            // showGrid with editMode false also sets baseGrid and workingGrid to lastGrid. History
            // is cleared because its cells may no longer hold hinted values.
            this.showGrid(lastGrid, false);
            this.history.clear();

        } else if (view.getId() == R.id.buttonErase) {
            // selectedCell is negative when no cell is selected.
            if (sudokuView.selectedCell < 0) {
                Toast.makeText(getContext(), R.string.warn_not_click_cell_for_erase, Toast.LENGTH_SHORT).show();
                return;
            }

            // The cell is cleared in the view and candidates are recomputed. baseGrid then takes
            // workingGrid before the cell is zeroed in it, so baseGrid keeps the erased value.
            // lastGrid is zeroed too, so Undo does not bring the digit back.
            int n = sudokuView.selectedCell;
            this.sudokuView.clearCell(n);
            solver.calcAllPossibles();

            this.copyGrid(workingGrid, baseGrid);
            workingGrid[sudokuView.selectedCell / 9][sudokuView.selectedCell % 9] = "0";
            lastGrid[sudokuView.selectedCell / 9][sudokuView.selectedCell % 9] = "0";

        } else if (view.getId() == R.id.chkHumanMethod) {
            // Checking the box disables Solve, shows the step controls and sets solve mode 1.
            // Unchecking restores Solve, hides the controls, sets mode 0 and turns tags off.
            if (humanMethodCheck.isChecked() == true) {
                solveButton.setEnabled(false);
                playLayout.setVisibility(View.VISIBLE);
                sudokuView.setSolveMode(1);
            } else {
                solveButton.setEnabled(true);
                playLayout.setVisibility(View.INVISIBLE);
                sudokuView.setSolveMode(0);
                showTagsCheck.setChecked(false);
                sudokuView.setEnableShowTags(false);
            }
        } else if (view.getId() == R.id.chkShowTags) {
            // Candidates are recomputed before tags are shown, so the tags match the current
            // board.
            if (showTagsCheck.isChecked() == true)
                solver.calcAllPossibles();
            sudokuView.setEnableShowTags(showTagsCheck.isChecked());
        } else if (view.getClass().toString().contains("Button")) {

            String s = ((Button) view).getText().toString();
            if (s.compareTo("1") >= 0 && s.compareTo("9") <= 0) {
                if (sudokuView.selectedCell < 0) {
                    Toast.makeText(getContext(), R.string.warn_not_click_cell_for_input, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The digit is placed as a user value and recorded in workingGrid and lastGrid, so
                // Undo keeps it. baseGrid takes the grid as it was before this digit.
                int n = sudokuView.selectedCell;
                this.sudokuView.setUserValue(n, s);
                solver.calcAllPossibles();
                this.copyGrid(workingGrid, baseGrid);
                workingGrid[sudokuView.selectedCell / 9][sudokuView.selectedCell % 9] = s;
                lastGrid[sudokuView.selectedCell / 9][sudokuView.selectedCell % 9] = s;
            }

        }
    }

    @Override
    public void deleteSudoku(String nm) {
        // Builds the same path as loadSudoku and saveSudoku from the chosen name and toasts
        // whether the file existed.
        String fn = favoriteDir + "/" + nm + ".sudo";
        File file = new File(fn);
        if (file.exists() == true) {
            file.delete();
            Toast.makeText(this.getContext(), nm + " 已删除", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.getContext(), nm + " not exist", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void loadSudoku(String nm) {
        // Loads a save written by saveSudoku and makes it the current puzzle and name.
        String fn = favoriteDir + "/" + nm + ".sudo";
        FileReader fr = null;
        int n;
        try {
            this.clearStatus();

            fr = new FileReader(fn);

            // One read of up to 200 characters covers the 162 that saveSudoku writes when every
            // value is a single character: 81 values, each followed by a comma.
            char chs[] = new char[200];

            n = fr.read(chs, 0, 200);

            String[][] arr = new String[9][9];
            int i = 0;
            // Each non-comma character fills the next cell in row-major order, so "5,0,3" puts 5
            // at row 0 column 0 and 3 at column 2. Cells past the last character read stay null.
            // The data must hold no more than 81 non-comma characters.
            for (int j = 0; j < n; ++j) {
                if (chs[j] != ',') {
                    arr[i / 9][i % 9] = String.valueOf(chs[j]);
                    ++i;
                }
            }

            // showGrid with editMode false sets baseGrid and workingGrid to the loaded grid.
            // lastGrid gets its own copy, so Undo returns to this puzzle.
            this.showGrid(arr, false);
            this.copyGrid(arr, lastGrid);

            textLevelDesc.setTextColor(Color.BLACK);
            labelLevelDesc.setText("说明：");
            textLevelDesc.setText(nm);

            // Candidates are recomputed only while tags are shown.
            if (showTagsCheck.isChecked() == true) {
                solver.calcAllPossibles();
            }

            history.clear();
            currentName = nm;

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.getContext(), nm + " 打开失败", Toast.LENGTH_SHORT).show();
        } finally {
            // The reader is closed whether or not loading failed, and a failed close gets its own
            // toast.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this.getContext(), "fr.close() failed.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void saveSudoku(String nm) {
        // A blank or all-space name is refused. The file is built from the view's cell values at
        // save time, so it holds whatever the board shows rather than lastGrid.
        if (nm != null && nm.trim().isEmpty() == true) {
            Toast.makeText(this.getContext(), "保存名不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (this.checkNotEmpty() == false)
            return;

        String fn = favoriteDir + "/" + nm + ".sudo";

        // The Favorite folder is created if missing; mkdir creates only that last level.
        File file = new File(favoriteDir);
        if (file.exists() == false) {
            file.mkdir();
        }
        FileWriter fw = null;
        try {
            // Format: all 81 current cell values row by row, each followed by ",", with no line
            // breaks. This is the layout loadSudoku expects.
            String strCSV = "";
            for (int i = 0; i < 9; ++i) {
                String strRowX = "";
                for (int j = 0; j < 9; ++j) {
                    strRowX = strRowX + sudokuView.cells[i][j].value + ",";
                }

                strCSV = strCSV + strRowX;
            }

            // FileWriter replaces any save of the same name. On failure the toast shows and the
            // method returns before the status and currentName change, while finally still closes
            // the writer.
            fw = new FileWriter(fn);
            fw.write(strCSV);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.getContext(), nm + " 保存失败", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this.getContext(), "fw.close() failed.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // After a save, the status shows the name and it becomes currentName, so the next Favorite
        // press offers it again.
        textLevelDesc.setTextColor(Color.BLACK);
        labelLevelDesc.setText("说明：");
        textLevelDesc.setText(nm);
        currentName = nm;

        Toast.makeText(this.getContext(), nm + " 已保存", Toast.LENGTH_SHORT).show();
    }

    public void loadSettings() {

        // Reads the private "settings" preferences. The two numbers are stored as strings and
        // parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException.
        preferences = getContext().getSharedPreferences("settings",
                Context.MODE_PRIVATE);

        String minDigitsStr = preferences.getString("min.digits", "17");
        String animateLatencyStr = preferences.getString("animate.latency", "200");
        String solveMethodsStr = preferences.getString("solve.methods", SettingsFragment.defaultSolveMethods());

        minDigits = Integer.valueOf(minDigitsStr);
        animateLatency = Integer.valueOf(animateLatencyStr);
        // Method names form a comma list with empty items dropped, so "A,,B" gives [A, B]. The
        // order kept is the order solve() tries them.
        String[] methods = solveMethodsStr.split(",");
        solveMethods = new ArrayList<>();
        for (String it : methods) {
            if (it == null || it.isEmpty())
                continue;
            solveMethods.add(it);
        }
        // Highlighting defaults to on. Both callers in onCreateView copy the value into
        // highlightActive and the view.
        highlightSetting = preferences.getBoolean("enable.highlight.solve", true);
    }

    /**
     * Clears the view, then reads its values back so all three grids match whatever clearBoard
     * leaves.
     */
    public void resetBoard() {
        this.sudokuView.clearBoard();
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                workingGrid[i][j] = this.sudokuView.cells[i][j].value;
            }
        }
        this.copyGrid(workingGrid, lastGrid);
        this.copyGrid(workingGrid, baseGrid);
    }

    /**
     * Checks the board, counts its solutions with SudokuSolver, then either shows the first
     * solution or, in step mode, searches for one human-style step. A "?" cell, too many or too
     * few givens, or no solution stops early with a red message and leaves the usage counters
     * unchanged.
     */
    public void solve() {
        int n = 0;
        int[][] sudokuProblem = new int[9][9];
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                String val = sudokuView.cells[i][j].value;
                // Single-character values are parsed, and a "?" value blocks solving with a
                // message. Longer values count as empty.
                if (val.length() == 1) {
                    if (val.equals("?")) {
                        labelLevelDesc.setText(R.string.label_hard_level_ETA);
                        textLevelDesc.setTextColor(Color.RED);
                        textLevelDesc.setText("有不确定数字,请修改!");
                        return;
                    } else {
                        sudokuProblem[i][j] = Integer.parseInt(val);
                    }
                } else {
                    sudokuProblem[i][j] = 0;
                }
                if (sudokuProblem[i][j] != 0) {
                    n++;
                }
            }
        }

        if (n > this.maxDigits) {
            labelLevelDesc.setText(R.string.label_hard_level_ETA);
            textLevelDesc.setTextColor(Color.RED);
            textLevelDesc.setText(String.format(getContext().getResources().getString(R.string.MAX_DIGITS_WARN), String.valueOf(this.maxDigits + 1)));
            return;
        } else if (n < this.minDigits) {
            labelLevelDesc.setText(R.string.label_hard_level_ETA);
            textLevelDesc.setTextColor(Color.RED);
            textLevelDesc.setText(String.format(getContext().getResources().getString(R.string.MIN_DIGITS_WARN), String.valueOf(this.minDigits)));
            return;
        }

        // Only the number of solutions and the first one are used. Zero ends here, more than one
        // adds the multiple-solution text, and the step search therefore runs only on boards that
        // have a solution.
        long start = System.currentTimeMillis();
        SudokuSolver dlx = new SudokuSolver(730, 324);
        dlx.limit = 2;
        dlx.solve(sudokuProblem);
        List<int[][]> solutions = dlx.solutions;
        Log.d(tag, "############============ dancingLinkX elapsed time: " + (System.currentTimeMillis() - start));

        if (solutions.size() == 0) {
            textLevelDesc.setTextColor(Color.RED);
            textLevelDesc.setText("此数独无解,请检查!");
            labelLevelDesc.setText(R.string.label_hard_level_ETA);

            return;
        }

        String[][] grid = new String[9][9];

        // strMulti is put before the method name in step mode, so a step on a board with several
        // solutions still carries the warning.
        String strMulti = "";
        if (solutions.size() > 1)
            strMulti = "多个解!";
        else
            strMulti = "";

        if (solutions.size() > 1) {
            textLevelDesc.setTextColor(Color.RED);
            labelLevelDesc.setText(R.string.label_hard_level_ETA);
            textLevelDesc.setText("多个解!");
        } else {
            if (solutions.size() == 1) {
                textLevelDesc.setTextColor(Color.BLACK);
                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                textLevelDesc.setText("唯一解");
            }
        }

        // Step mode disables Undo, Next, Previous and the tags box. They are enabled again by the
        // delayed fill, or at once when no step is found. The last-digit check runs first
        // regardless of settings, then each name in solveMethods in order until one yields a hint.
        if (true == humanMethodCheck.isChecked()) {
            undoButton.setEnabled(false);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            showTagsCheck.setEnabled(false);

            SolveHint hint = null;
            solver.calcAllPossibles();

            boolean looping;

            //a value that is the only one missing in a box, row or column
            looping = true;
            // Scans empty cells row by row. For each digit and each unit (k: 1 box, 2 row, 3
            // column) it counts filled peers. Eight filled peers, none equal to the digit, make it
            // the unit's last digit: a row holding 1, 2, 3, 4, 6, 7, 8, 9 elsewhere gives 5 with
            // level 2. Setting looping to false ends the search at the first hit.
            for (int i = 0; i < 9 && looping; ++i) {
                for (int j = 0; j < 9 && looping; ++j) {
                    if (solver.grid[i][j].value.equals("0")) {
                        for (int val0 = 1; val0 <= 9; ++val0) {
                            String val = String.valueOf(val0);
                            for (int k = 1; k <= 3 && looping; ++k) {
                                List<Integer> peers;
                                if (k == 1) {
                                    peers = solver.getBoxPeers(i, j);
                                } else if (k == 2) {
                                    peers = solver.getRowPeers(i, j);
                                } else {  //k==3
                                    peers = solver.getColumnPeers(i, j);
                                }

                                int nCount = 0;
                                boolean found = false;
                                for (int p : peers) {
                                    int x5 = p / 9;
                                    int y5 = p % 9;
                                    String val5 = solver.grid[x5][y5].value;
                                    if (val.equals(val5)) {
                                        found = true;
                                        break;
                                    } else if (val5.equals("0") == false) {
                                        nCount++;
                                    }
                                }

                                if (found == false && nCount == 8) {
                                    Log.d(solver.tag, "====================method0 found.====================");
                                    hint = new SolveHint();
                                    hint.cell = i * 9 + j;
                                    hint.value = val;
                                    hint.method = 0;
                                    hint.level = k;
                                    looping = false;
                                    break;
                                }
                            } //for k
                        } //for val0
                    }
                } //for i,j
            }

            // The configured methods run only when the last-digit check found nothing.
            if (hint == null) {
                looping = true;
                //the shared hint search runs only once for both methods using it
                boolean findHintDone = false;
                for (String methodName : solveMethods) {
                    // For each empty cell and each digit not held by any peer, nCount counts
                    // filled cells in the cell's own box. Then each crossing-line cell holding the
                    // digit adds the cells from getEmptyPeersInLine to affected. When nCount plus
                    // the size of affected reaches 8, the digit is placed, for example with 5
                    // filled box cells and 3 cells in affected. affected is a set, so a cell
                    // reached twice counts once.
                    if (methodName.equals("宫内排除法")) {
                        solver.calcAllPossibles();
                        long start5 = System.currentTimeMillis();

                        for (int i = 0; i < 9 && looping; ++i) {
                            for (int j = 0; j < 9 && looping; ++j) {
                                SudokuCell cell = solver.grid[i][j];
                                if (cell.value.equals("0")) {
                                    for (int val0 = 1; val0 <= 9; ++val0) {
                                        String val = String.valueOf(val0);

                                        int nCount = 0;
                                        boolean found = false;

                                        List<Integer> peers = solver.getPeers(i, j);

                                        for (int p : peers) {
                                            int x5 = p / 9;
                                            int y5 = p % 9;
                                            String val5 = solver.grid[x5][y5].value;
                                            if (val.equals(val5)) {
                                                found = true;
                                                break;
                                            }

                                            if (val5.equals("0") == false) {
                                                if (solver.grid[x5][y5].getBox() == cell.getBox()) {
                                                    nCount++;
                                                }
                                            }
                                        }

                                        // A digit already held by a peer cannot go here, so the
                                        // next digit is tried.
                                        if (found == true)
                                            continue;

                                        List<Integer> crossLineCells = solver.getCrossLineCells(i, j);  //exclude i, j cell

                                        HashSet<Integer> affected = new HashSet<>();
                                        HashSet<Integer> crossCells = new HashSet<>();

                                        for (Integer item : crossLineCells) {
                                            int x5 = item / 9;
                                            int y5 = item % 9;

                                            String val5 = solver.grid[x5][y5].value;
                                            if (val.equals(val5)) {
                                                HashSet<Integer> xs = solver.getEmptyPeersInLine(i, j, x5, y5);
                                                if (xs.size() > 0) {
                                                    int cellIndex = x5 * 9 + y5;
                                                    crossCells.add(cellIndex);
                                                    affected.addAll(xs);
                                                }
                                            }

                                            // This check only ends the crossing-line scan early;
                                            // the same sum is tested again after the loop to build
                                            // the hint.
                                            if (nCount + affected.size() == 8) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (nCount + affected.size() == 8) {
                                            Log.d(solver.tag, "====================method1 found.====================");
                                            hint = new SolveHint();

                                            // hint.cells holds the crossing-line cells that
                                            // contain the digit, and hint.affected holds the cells
                                            // reached from them.
                                            hint.cells = crossCells;
                                            hint.affected = affected;

                                            hint.cell = i * 9 + j;
                                            hint.value = val;
                                            hint.method = 1;
                                            hint.level = 0;
                                            looping = false;

                                            long end5 = System.currentTimeMillis();
                                            Log.d(solver.tag, "====================method1 elapsed time: " + String.valueOf((end5 - start5)));
                                            break;
                                        }
                                    } //for val0
                                } //if cell value==0
                            } //for i, j
                        }
                        if (hint == null) {
                            long end5 = System.currentTimeMillis();
                            Log.d(solver.tag, "====================method1 elapsed time: " + String.valueOf((end5 - start5)));
                        }
                    } else if (methodName.equals("行列排除法")) {
                        solver.calcAllPossibles();
                        long start6 = System.currentTimeMillis();
                        for (int i = 0; i < 9 && looping; ++i) {
                            for (int j = 0; j < 9 && looping; ++j) {
                                SudokuCell cell = solver.grid[i][j];
                                if (cell.value.equals("0")) {
                                    HashSet<String> candidates = cell.candidates;
                                    List<Integer> peers = solver.getPeers(i, j);
                                    for (String val : candidates) {
                                        //0-row, 1-col
                                        for (int k = 0; k <= 1 && looping; ++k) {
                                            List<Integer> others;
                                            List<Integer> interactiveCells = new ArrayList<>();

                                            HashSet<Integer> affected = new HashSet<>();
                                            boolean found = false;
                                            HashMap<Integer, HashSet<String>> candidatesMap;

                                            candidatesMap = solver.findNakedPairInUnit(k, i, j, val, null);

                                            Set<Integer> nakedPairs = new HashSet<>();
                                            if (candidatesMap != null && candidatesMap.size() > 0) {
                                                nakedPairs = candidatesMap.keySet();
                                            }

                                            int level = 0;
                                            boolean interactionUsed = false;
                                            for (int p : peers) {
                                                if (found == true)
                                                    break;
                                                if (nakedPairs.contains(p))
                                                    continue;

                                                int x0 = p / 9;
                                                int y0 = p % 9;

                                                if (k == 0 && i != x0) //inspect cells only at r or c
                                                    continue;

                                                if (k == 1 && j != y0) //inspect cells only at r or c
                                                    continue;
                                                String val5 = solver.grid[x0][y0].value;

                                                if (!val5.equals("0")) {
                                                    continue;
                                                }
                                                HashSet<String> peerCandidates = solver.grid[x0][y0].candidates;
                                                // A peer that still has the digit is checked along
                                                // its crossing line, in other boxes only. An empty
                                                // cell there whose collectValueCells result lies
                                                // entirely on that crossing line (column y0 when k
                                                // is 0, row x0 when k is 1) rules the peer out and
                                                // sets level 1.
                                                if (peerCandidates.contains(val)) {
                                                    //the peer must be excluded through a line of another box
                                                    others = (k != 0) ? solver.getRowPeers(x0, y0) : solver.getColumnPeers(x0, y0);
                                                    int peerBox = solver.grid[x0][y0].getBox();
                                                    boolean peerExcluded = false;
                                                    for (int p2 : others) {
                                                        int x1 = p2 / 9;
                                                        int y1 = p2 % 9;
                                                        String val2 = solver.grid[x1][y1].value;

                                                        int peerBox2 = solver.grid[x1][y1].getBox();
                                                        if (peerBox2 == peerBox || val2.equals("0") == false)
                                                            continue;

                                                        boolean foundInLine0 = true;
                                                        List<Integer> valCells = solver.collectValueCells(x1, y1, 1 - k, val);

                                                        if (valCells != null && valCells.size() > 0) {
                                                            for (int c : valCells) {
                                                                int r = c / 9;
                                                                int cl = c % 9;
                                                                if ((k == 0 && cl != y0) || (k == 1 && r != x0)) {
                                                                    foundInLine0 = false;
                                                                    break;
                                                                }
                                                            }
                                                        } else {
                                                            foundInLine0 = false;
                                                        }

                                                        if (foundInLine0 == true) {
                                                            interactiveCells.addAll(valCells);
                                                            peerExcluded = true;
                                                            level = 1;
                                                            break;
                                                        }
                                                    } //for others

                                                    // A hint is only built when every candidate peer set
                                                    // peerExcluded, so interactionUsed is true if at
                                                    // least one peer on the line needed the interaction.
                                                    interactionUsed = peerExcluded;
                                                    if (peerExcluded == false) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                // Only empty line peers reach this line: those
                                                // without the digit and those that were ruled out.
                                                // Each one is recorded in affected for display.
                                                affected.add(p);
                                            } //for peers

                                            // Level is 0 for plain line exclusion and 1 when a
                                            // crossing-line exclusion was used. It becomes 2
                                            // whenever findNakedPairInUnit returned cells,
                                            // overriding 1. The status text maps these to its
                                            // three method-2 names.
                                            if (found == false) {
                                                Log.d(solver.tag, "====================method2 found.====================");
                                                hint = new SolveHint();

                                                hint.affected = affected;
                                                if (candidatesMap != null && candidatesMap.size() > 0) {
                                                    hint.candidates = candidatesMap;
                                                    level = 2;
                                                }

                                                hint.cell = i * 9 + j;
                                                hint.value = val;
                                                hint.method = 2;

                                                // For display, each empty affected cell is paired
                                                // with a cell holding the digit: the first one in
                                                // its box in row-major order or, when its box has
                                                // none, the first one in its row and the first one
                                                // in its column.
                                                HashSet<Integer> cells = new HashSet<>();
                                                for (int c : hint.affected) {
                                                    int x5 = c / 9;
                                                    int y5 = c % 9;
                                                    if (solver.grid[x5][y5].value.equals("0") == false)
                                                        continue;
                                                    boolean stop1 = false;
                                                    for (int xx = 0; xx < 9; ++xx) {
                                                        for (int yy = 0; yy < 9; ++yy) {
                                                            if (x5 == xx && y5 == yy)
                                                                continue;
                                                            if (solver.grid[xx][yy].getBox() == solver.grid[x5][y5].getBox()) {
                                                                if (solver.grid[xx][yy].value.equals(val)) {
                                                                    cells.add(xx * 9 + yy);
                                                                    stop1 = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (stop1 == true)
                                                            break;
                                                    }

                                                    if (stop1 == false) { //no val in the same box, use the row and column
                                                        for (int yy = 0; yy < 9; ++yy) {
                                                            if (solver.grid[x5][yy].value.equals(val)) {
                                                                cells.add(x5 * 9 + yy);
                                                                break;
                                                            }
                                                        }
                                                        for (int xx = 0; xx < 9; ++xx) {
                                                            if (solver.grid[xx][y5].value.equals(val)) {
                                                                cells.add(xx * 9 + y5);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (interactionUsed) {
                                                    cells.addAll(interactiveCells);
                                                }
                                                hint.cells = cells;
                                                hint.level = level;

                                                looping = false;
                                                long end6 = System.currentTimeMillis();
                                                Log.d(solver.tag, "====================method2 elapsed time: " + String.valueOf((end6 - start6)));
                                                break;
                                            } //if found
                                        } //for k
                                    } //for val
                                } //if value == 0
                            } //for i, j
                        }
                        if (hint == null) {
                            long end6 = System.currentTimeMillis();
                            Log.d(solver.tag, "====================method2 elapsed time: " + String.valueOf((end6 - start6)));
                        }
                    } else if (methodName.equals("区块排除法")) {
                        // Whatever findHint returns is kept. A null result lets the loop move on
                        // to the next name.
                        if (findHintDone == false) {
                            hint = solver.findHint();
                            findHintDone = true;
                        }
                    } else if (methodName.equals("数对占位法")) {
                        if (findHintDone == false) {
                            hint = solver.findHint();
                            findHintDone = true;
                        }
                    } else if (methodName.equals("唯余法")) {
                        solver.calcAllPossibles();
                        long start9 = System.currentTimeMillis();
                        for (int i = 0; i < 9 && looping; ++i) {
                            for (int j = 0; j < 9 && looping; ++j) {
                                SudokuCell cell = solver.grid[i][j];
                                if (cell.value.equals("0")) {
                                    List<Integer> peers9 = solver.getPeers(i, j);
                                    for (String val9 : cell.candidates) {
                                        boolean found = false;
                                        HashSet<String> peerCandidates = new HashSet<>();

                                        HashSet<Integer> affected = new HashSet<>();
                                        HashSet<Integer> checkedBoxes = new HashSet<>();  //boxes already checked for naked pairs
                                        HashMap<Integer, HashSet<String>> nakedPairsMap = new HashMap<>();

                                        for (int p : peers9) {
                                            int x5 = p / 9;
                                            int y5 = p % 9;
                                            String val5 = solver.grid[x5][y5].value;
                                            if (val9.equals(val5)) {
                                                found = true;
                                                break;
                                            }

                                            if (val5.equals("0") == false) {
                                                if (solver.grid[x5][y5].getBox() == cell.getBox()) {
                                                    affected.add(p);
                                                    peerCandidates.add(val5);
                                                } else if (peerCandidates.contains(val5) == false) {
                                                    peerCandidates.add(val5);
                                                    affected.add(p);
                                                }
                                            }
                                        }

                                        if (found == true)
                                            continue;

                                        // With 6 or 7 digits collected, naked pairs can supply the
                                        // rest: one from findNakedPairForValue, then row (0) and
                                        // column (1) pairs from findNakedPairInUnit. Only the
                                        // first map entry's digit set is added, and level 1 is set
                                        // only when that adds new digits. Below 6 digits no pair
                                        // search runs, so the candidate cannot reach 8.
                                        int level = 0;
                                        if (peerCandidates.size() < 8 && peerCandidates.size() >= 6) {
                                            HashMap<Integer, HashSet<String>> map2 = solver.findNakedPairForValue(i, j, val9, affected, false);
                                            if (map2 != null && map2.size() > 0) {
                                                affected.addAll(map2.keySet());
                                                HashSet<String> pairDigits = map2.get(map2.keySet().iterator().next()); //get first
                                                int sizeBefore = peerCandidates.size();
                                                peerCandidates.addAll(pairDigits);
                                                if (sizeBefore != peerCandidates.size()) {
                                                    nakedPairsMap.putAll(map2);
                                                    level = 1;
                                                }
                                            }

                                            map2 = solver.findNakedPairInUnit(0, i, j, val9, affected);
                                            if (map2 != null && map2.size() > 0) {
                                                affected.addAll(map2.keySet());
                                                HashSet<String> pairDigits = map2.get(map2.keySet().iterator().next()); //get first

                                                int sizeBefore = peerCandidates.size();
                                                peerCandidates.addAll(pairDigits);
                                                if (sizeBefore != peerCandidates.size()) {
                                                    nakedPairsMap.putAll(map2);
                                                    if (level < 1) {
                                                        level = 1;
                                                    }
                                                }
                                            }

                                            map2 = solver.findNakedPairInUnit(1, i, j, val9, affected);
                                            if (map2 != null && map2.size() > 0) {
                                                affected.addAll(map2.keySet());
                                                HashSet<String> pairDigits = map2.get(map2.keySet().iterator().next()); //get first

                                                int sizeBefore = peerCandidates.size();
                                                peerCandidates.addAll(pairDigits);
                                                if (sizeBefore != peerCandidates.size()) {
                                                    nakedPairsMap.putAll(map2);
                                                    if (level < 1) {
                                                        level = 1;
                                                    }
                                                }
                                            }
                                        }

                                        // Still short of 8: empty peers in other boxes are
                                        // searched for a naked pair of val9. Each box is tried
                                        // once, tracked by checkedBoxes.
                                        if (peerCandidates.size() < 8 && peerCandidates.size() >= 6) {
                                            for (int p : peers9) {
                                                int x7 = p / 9;
                                                int y7 = p % 9;
                                                String val7 = solver.grid[x7][y7].value;
                                                if (false == val7.equals("0"))
                                                    continue;
                                                HashMap<Integer, HashSet<String>> map3 = null;
                                                int box7 = solver.grid[x7][y7].getBox();
                                                if (box7 == cell.getBox() || checkedBoxes.contains(box7))
                                                    continue;

                                                checkedBoxes.add(box7);

                                                // Each other box holding an empty peer is searched
                                                // once for a pair involving the digit, and a map
                                                // needs at least two cells. q3 is 1 when the first
                                                // two cells share a column, 0 when they share a row,
                                                // and -1 otherwise. The pair is used only when q3 is
                                                // 1 for boxes with equal getBox() % 3 and 0
                                                // otherwise, and its first cell shares row i or
                                                // column j. Accepted pairs add their digits at level
                                                // 2.
                                                map3 = solver.findNakedPairForValue(p / 9, p % 9, val9, null, true);
                                                if (map3 != null && map3.size() > 1) {
                                                    int q1 = solver.grid[i][j].getBox() % 3;
                                                    int q2 = solver.grid[p / 9][p % 9].getBox() % 3;
                                                    int q3 = -1; //pair neither in one row nor in one column
                                                    List<Integer> list1 = new ArrayList<>(map3.keySet());
                                                    if (list1.get(0) % 9 == list1.get(1) % 9) {
                                                        q3 = 1;  //same column
                                                    } else if (list1.get(0) / 9 == list1.get(1) / 9) {
                                                        q3 = 0; //same row
                                                    }

                                                    //a box in the same box column needs the pair in one column, otherwise in one row
                                                    if ((q1 == q2 ? 1 : 0) == q3 && (i == list1.get(0) / 9 || j == list1.get(0) % 9)) {
                                                        affected.addAll(list1);
                                                        HashSet<String> pairDigits = map3.get(map3.keySet().iterator().next());//get first
                                                        int sizeBefore = peerCandidates.size();
                                                        peerCandidates.addAll(pairDigits);
                                                        if (sizeBefore != peerCandidates.size()) {
                                                            nakedPairsMap.putAll(map3);
                                                            if (level < 2) {
                                                                level = 2;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Eight collected digits force the candidate. affected
                                        // becomes the highlighted cells, and nakedPairsMap the
                                        // pair candidates to show.
                                        if (peerCandidates.size() == 8) {
                                            Log.d(solver.tag, "====================method5 found.====================");
                                            long end9 = System.currentTimeMillis();
                                            Log.d(solver.tag, "====================method5 elapsed time: " + String.valueOf((end9 - start9)));
                                            hint = new SolveHint();

                                            hint.cells = affected;
                                            hint.candidates = nakedPairsMap;
                                            hint.cell = i * 9 + j;
                                            hint.value = val9;
                                            hint.method = 5;

                                            hint.level = level;
                                            looping = false;
                                            break;
                                        }
                                    } //for val9
                                } //if value == 0
                            }  //for i,j
                        }
                        if (hint == null) {
                            long end9 = System.currentTimeMillis();
                            Log.d(solver.tag, "====================method5 elapsed time: " + String.valueOf((end9 - start9)));
                        }
                    } //唯余法
                    // The first method that yields a hint ends the loop, so the order of
                    // solveMethods decides which deduction is shown when several apply.
                    if (hint != null) {
                        break;
                    }
                }  //looping method
            }

            // The hinted cell is pushed for Previous and selected at once, but the digit is
            // written by the delayed runnable after animateLatency ms. With the default of 200 the
            // cell is not first marked unknown, since only values above 200 do that.
            if (hint != null) {
                history.push(hint.cell);
                sudokuView.selectCell(hint.cell);

                if (this.animateLatency > 200) {
                    sudokuView.markUnknownCell(hint.cell);
                }

                sudokuView.setHint(hint);

                Handler handler = new Handler();
                final SolveHint finalHint = hint;
                // Define the code block to be executed
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        // The fill updates the view and candidates. baseGrid takes workingGrid
                        // before the new digit goes in, and only then are the controls disabled
                        // above enabled again. lastGrid is left alone, so Undo removes this fill.
                        sudokuView.setGivenValue(finalHint.cell, finalHint.value);
                        solver.calcAllPossibles();
                        copyGrid(workingGrid, baseGrid);
                        workingGrid[finalHint.cell / 9][finalHint.cell % 9] = finalHint.value;
                        undoButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        previousButton.setEnabled(true);
                        showTagsCheck.setEnabled(true);
                    }
                };

                // Run the above code block on the main thread after the animation latency
                handler.postDelayed(runnableCode, this.animateLatency);

                // The status text comes from method and level. A level not listed falls to the
                // method's last branch, and a method other than 0, 1, 2, 3 or 5 stays "Unknown".
                labelLevelDesc.setText("方法：");
                String methodTxt = "Unknown";
                if (hint.method == 0) {
                    if (hint.level == 1) {
                        methodTxt = "宫内余一";
                    } else if (hint.level == 2) {
                        methodTxt = "行内余一";
                    } else if (hint.level == 3) {
                        methodTxt = "列内余一";
                    } else {
                        methodTxt = "余一法";
                    }
                } else if (hint.method == 1) {
                    methodTxt = "宫内排除法";
                } else if (hint.method == 2) {
                    if (hint.level == 1) {
                        methodTxt = "区块+行列排除法";
                    } else if (hint.level == 2) {
                        methodTxt = "数对占位+行列排除法";
                    } else {
                        methodTxt = "行列排除法";
                    }
                } else if (hint.method == 3) {
                    if (hint.level == 1) {
                        methodTxt = "区块排除法";
                    } else if (hint.level == 2) {
                        methodTxt = "数对占位+排除法";
                    } else if (hint.level == 3) {
                        methodTxt = "宫外数对占位+排除法";
                    } else {
                        methodTxt = "宫内排除法";
                    }
                } else if (hint.method == 5) {
                    if (hint.level == 1) {
                        methodTxt = "数对占位+唯余法";
                    } else if (hint.level == 2) {
                        methodTxt = "宫外数对占位+唯余法";
                    } else {
                        methodTxt = "唯余法";
                    }
                }

                textLevelDesc.setText(strMulti + methodTxt);
                // Only found steps count toward the free hint limit that Next checks; a search
                // with no result is not counted.
                if (PurchaseState.INSTANCE.purchased == false) {
                    PurchaseState.INSTANCE.hintCount += 1;
                }
            } else {
                // When no step is found, the controls disabled above are enabled at once and the
                // user is pointed to filling digits by hand with tags.
                Toast.makeText(this.getContext(), "没有找到对应的直观解法。请先借助[标记]手工填数。", Toast.LENGTH_SHORT).show();
                textLevelDesc.setTextColor(Color.BLUE);
                textLevelDesc.setText("借助[标记]手工填数");
                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                undoButton.setEnabled(true);
                nextButton.setEnabled(true);
                previousButton.setEnabled(true);
                showTagsCheck.setEnabled(true);
            }
        } //if (true == humanMethodCheck.isChecked()) {
        else {

            // Normal mode shows the first solution with editMode true, so baseGrid keeps the
            // puzzle as it was before solving and lastGrid is untouched. Each such solve counts
            // toward the free Solve limit.
            if (solutions.size() > 0) {
                int[][] s = solutions.get(0);
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        grid[i][j] = String.valueOf(s[i][j]);
                    }
                }
                this.showGrid(grid, true);
            }
            if (PurchaseState.INSTANCE.purchased == false) {
                PurchaseState.INSTANCE.solveCount += 1;
            }
        }
    }

    /**
     * Shows ss on the board and copies it into workingGrid. With editMode false, baseGrid also
     * becomes ss. With editMode true, baseGrid first takes the old workingGrid, keeping the board
     * as it was before ss.
     */
    public void showGrid(String[][] ss, boolean editMode) {//enable editing all cells
        if (editMode == true) {
            this.copyGrid(workingGrid, baseGrid);
        } else {
            this.copyGrid(ss, baseGrid);
        }
        this.copyGrid(ss, workingGrid);
        sudokuView.setBoard(ss, editMode);
    }

    public final void openCamera() {
        // Camera.open() returns the first back-facing camera, or null when there is none; it throws
        // when the camera is busy, which ends in the toast below too. It is released at once so the
        // picture activity can open the camera itself.
        Camera c = null;
        try {
            c = Camera.open();
        } catch (RuntimeException e) {
            c = null;
        }
        if (c != null) {
            c.release();
            // The capture activity's result comes back to onActivityResult under
            // REQUEST_CAPTURE_IMAGE.
            Intent intent = new Intent(getContext(), TakePictureActivity.class);
            intent.putExtra("type", CameraView.DEFAULT_TYPE);
            intent.putExtra("call_from", HomeFragment.class.getSimpleName());
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        } else {
            Toast.makeText(getContext(), "当前设备不支持后置摄像头", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system document picker filtered to images; the choice comes back under
     * REQUEST_SELECT_IMAGE.
     */
    public final void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(tag, "onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A capture result is used only when is_result is "yes". The result string starts with
        // "result=", which is cut off. The rest must split on commas into at least 81 values in
        // row-major order: element i * 9 + j fills row i, column j, so element 10 is row 1, column
        // 1.
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {

            Bundle bundle = data.getExtras();
            String isResult = bundle.getString("is_result");

            if (!TextUtils.isEmpty(isResult) && isResult.equals("yes")) {
                String str = bundle.getString("result");

                str = str.substring("result=".length());
                String[] elems = str.split(",");

                String[][] ss = new String[9][9];
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        ss[i][j] = elems[i * 9 + j];
                    }
                }

                // The scanned grid becomes the board, the base and the Undo point. History is
                // cleared and, for unpurchased use, one import is counted.
                this.showGrid(ss, false);
                this.copyGrid(ss, lastGrid);

                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                textLevelDesc.setTextColor(Color.BLACK);
                textLevelDesc.setText(getResources().getString(R.string.solve_default_tip));
                history.clear();

                Log.d(tag, str);
                if (PurchaseState.INSTANCE.purchased == false) {
                    PurchaseState.INSTANCE.cameraCount += 1;
                }
            }
        } else if (requestCode == REQUEST_SELECT_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Opening and closing a file descriptor checks that the chosen URI can be read
                // before the edit activity starts. Any exception is shown as a toast and nothing
                // is launched.
                Uri uri = data.getData();
                try {
                    getContext().getContentResolver().openFileDescriptor(uri, "r").close();
                    Intent intent = new Intent(getContext(), SudokuImageActivity.class);

                    intent.putExtra("call_from", tag);
                    intent.setData(uri);
                    // The edited image comes back under REQUEST_EDIT_IMAGE and has the same
                    // result format as the camera.
                    startActivityForResult(intent, REQUEST_EDIT_IMAGE);
                } catch (Exception e) {
                    Toast.makeText(this.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_EDIT_IMAGE && resultCode == Activity.RESULT_OK && data != null) {

            // Parsed the same way as the capture branch, and an edited image counts against
            // cameraCount in the same way.
            Bundle bundle = data.getExtras();
            String isResult = bundle.getString("is_result");
            if (!TextUtils.isEmpty(isResult) && isResult.equals("yes")) {
                String str = bundle.getString("result");

                str = str.substring("result=".length());
                String[] elems = str.split(",");

                String[][] ss = new String[9][9];
                for (int i = 0; i < 9; ++i) {
                    for (int j = 0; j < 9; ++j) {
                        ss[i][j] = elems[i * 9 + j];
                    }
                }

                this.showGrid(ss, false);
                this.copyGrid(ss, lastGrid);

                labelLevelDesc.setText(R.string.label_hard_level_ETA);
                textLevelDesc.setTextColor(Color.BLACK);
                textLevelDesc.setText(getResources().getString(R.string.solve_default_tip));
                history.clear();

                Log.d(tag, str);
                if (PurchaseState.INSTANCE.purchased == false) {
                    PurchaseState.INSTANCE.cameraCount += 1;
                }
            }
        }
    }

    /**
     * Request codes for startActivityForResult, separate from the permission codes 45 and 54.
     * onActivityResult branches on them to tell capture, pick and edit results apart.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    private static final int REQUEST_SELECT_IMAGE = 2;
    private static final int REQUEST_EDIT_IMAGE = 3;


    /**
     * Only the board is given this listener. A touch on it first applies a changed highlight
     * setting, then returns false so the board handles the touch itself. A touch from any other
     * view is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.sudokuView) {
            //if highlightSetting changed in SettingsFragment
            if (highlightActive != highlightSetting) {
                sudokuView.setEnableHighlight(highlightSetting);
                highlightActive = highlightSetting;
            }

            return false; //allow sudokuView process down event
        } else {
            return true;
        }
    }

}
