/*
 * A plain mutable record. cellIndex stays -1 until a cell is set, and both sets start empty rather
 * than null.
 */
package app.sudoku.core.grid.action;

import java.util.HashSet;

/**
 * One undo/redo step of the practice board. kind 0 records a cell value and kind 1 a set of
 * candidates; op -1 means they were removed and op 1 that they were added. previous holds the value
 * a cell had before it was overwritten (empty if it had none).
 */
public class ActionRecord {
    public int cellIndex = -1;
    public int kind = 0;
    public int op = 0;
    public HashSet<String> values = new HashSet<>();
    public HashSet<String> previous = new HashSet<>();
}
