/*
 * Holds one hint from SudokuSolver2.findHint: the target cell index (row * 9 + col) and digit, the
 * cells that justify it, the box cells it rules out, pair values per cell, and the level and
 * method numbers.
 */
package app.sudoku;

import java.util.HashMap;
import java.util.HashSet;

public class SolveHint {
    public HashSet<Integer> cells = new HashSet();
    public HashSet<Integer> affected = new HashSet();
    public HashMap<Integer, HashSet<String>> candidates = new HashMap();
    public int cell = -1;
    public int level = 0;
    public String value = "0";
    public int method = -1;

    public HashSet<Integer> getAffected() {
        return affected;
    }

    public HashMap<Integer, HashSet<String>> getCandidates() {
        return candidates;
    }

    public HashSet<Integer> getCells() {
        return cells;
    }

    public String getValue() {
        return value;
    }
}
