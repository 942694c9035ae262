/*
 * A plain holder the board reads while drawing. value and candidates are public and set directly,
 * the colors and typeface are style fields, and the bounds come from setBounds.
 */
package app.sudoku.core.grid;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.HashSet;

/**
 * One of the 81 cells of a board: its value ("0" empty, "?" unknown), its candidates, and how the
 * board view draws it. The index runs from 0 to 80 in row order (row * 9 + col).
 */
public class SudokuCell {
    /**
     * Static and not final, so reassigning it changes the default only for cells created
     * afterwards.
     */
    public static Typeface TYPEFACE_NORMAL = Typeface.DEFAULT;
    public static Typeface TYPEFACE_BOLD = Typeface.DEFAULT_BOLD;

    public String value = "0";
    public HashSet<String> candidates = new HashSet<>();
    public int textColor = Color.BLACK;
    public Typeface typeface = TYPEFACE_NORMAL;
    public int backgroundColor = Color.WHITE;

    private final int index;
    private RectF bounds = new RectF();

    public SudokuCell(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** The box, 0 to 8 in row order: row / 3 * 3 + col / 3. */
    public int getBox() {
        // Index 50 is row 5, column 5. 50 / 27 = 1 and 50 % 9 / 3 = 1 give box 1 * 3 + 1 = 4.
        return index / 27 * 3 + index % 9 / 3;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBounds(RectF bounds) {
        // Keeps the given object itself, so later changes to that RectF change this cell's bounds.
        this.bounds = bounds;
    }

    public int getTextColor() {
        return textColor;
    }

    /** The text drawn in the cell: the value, or "" for an empty cell. */
    public String getText() {
        // A "?" value is shown as it is.
        return value.equals("0") ? "" : value;
    }

    /** Text size in dp. */
    public int getTextSize() {
        return 20;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getValue() {
        return value;
    }
}
