/*
 * Renders SudokuNineGridView offscreen into a 900 by 900 bitmap, with a puzzle, a selected cell
 * and a row/column exclusion hint, then samples pixels to check a given digit, the selection
 * colour and the hint's connector line.
 */
package com.prilavel.shudu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.sudoku.SolveHint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class SudokuNineGridViewTest {
    /**
     * Holds 81 digits row by row, with 0 for an empty cell; index 2 is row 0, column 2 (empty),
     * and index 25 is row 2, column 7, which holds 6.
     */
    static final String PUZZLE = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";

    @Test
    public void drawsDigitsSelectionAndRowColumnHint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SudokuNineGridView view = new SudokuNineGridView(activity, null);
        String[][] board = new String[9][9];
        for (int i = 0; i < 81; i++) {
            board[i / 9][i % 9] = String.valueOf(PUZZLE.charAt(i));
        }
        view.setBoard(board, false);
        view.selectCell(2);
        // 行列排除法: the 6 at row 2, column 7 rules 6 out of row 0, columns 6-8 (its own box).
        SolveHint hint = new SolveHint();
        hint.method = 2;
        hint.value = "6";
        hint.cell = 2;
        hint.cells.add(25);
        hint.affected.addAll(Arrays.asList(6, 7, 8));
        view.setHint(hint);

        Bitmap bitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // step is the distance from one cell's origin to the next: a cell plus one grid line.
        float step = view.cellWidth + view.lineWidth;

        // the digit 5 in cell 0: some dark pixel inside the cell
        boolean dark = false;
        // The window spans 0.3 to 0.7 of a step from the bitmap's corner; any pixel with red below
        // 60 counts as digit ink.
        for (int x = (int) (step * 0.3f); x < step * 0.7f; x++) {
            for (int y = (int) (step * 0.3f); y < step * 0.7f; y++) {
                dark |= Color.red(bitmap.getPixel(x, y)) < 60;
            }
        }
        assertTrue(dark);
        // the selected cell is orange
        assertEquals(0xffff8800, bitmap.getPixel((int) (view.gridLeft + 2 * step + 8), (int) (view.gridTop + 8)));
        // a connector runs from the 6 (row 2, column 7) to the crossed cell in its box at row 0, column 6
        float fromX = view.gridLeft + 7 * step + view.cellWidth / 2, fromY = view.gridTop + 2 * step + view.cellHeight / 2;
        float toX = view.gridLeft + 6 * step + view.cellWidth / 2, toY = view.gridTop + view.cellHeight / 2;
        // The sample sits 35% of the way from the 6's centre to cell 6's centre, away from both
        // digits; the hex colour is reported if the check fails.
        int pixel = bitmap.getPixel(Math.round(fromX + 0.35f * (toX - fromX)), Math.round(fromY + 0.35f * (toY - fromY)));
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 150);
    }
}
