/*
 * Each solve builds a fresh four-way linked exact-cover matrix in preallocated int arrays, then
 * search recurses over it and records each complete set of choices as a grid. Node 0 is the root.
 * Nodes 1..columns are column headers, and later nodes are the row elements added by addRow. The
 * arrays, nodes and stack are reused from one solve call to the next, so one instance works on one
 * puzzle at a time.
 */
package app.sudoku;

import java.util.ArrayList;
import java.util.List;

/**
 * Exact-cover sudoku solver (dancing links). Each (row, column, digit) choice is a matrix row that
 * covers four of the 324 constraint columns: the cell is filled, and the digit appears once in its
 * row, its column and its box. solve() collects at most limit solutions.
 */
public class SudokuSolver {
    /**
     * Once solutions holds this many grids, search tries no further rows. A limit of 2 is enough
     * to tell a puzzle with one answer from one with several.
     */
    public int limit = Integer.MAX_VALUE;
    public List<int[][]> solutions = new ArrayList<>();

    /**
     * Number of constraint columns. Header node c + 1 stands for constraint c.
     */
    private final int columns;
    private final int[] left, right, up, down, column, size, choice;
    private int nodes;
    /**
     * Choice ids of the current partial solution, indexed by depth. 81 entries suffice because
     * each choice fills one cell.
     */
    private final int[] stack = new int[81];

    /** maxRows candidate rows (729 and one spare) over maxColumns constraint columns (324). */
    public SudokuSolver(int maxRows, int maxColumns) {
        columns = maxColumns;
        // One root, maxColumns headers and four nodes per row. For 730 rows that is 1 + 324 + 730
        // * 4 = 3245.
        int capacity = maxColumns + 1 + maxRows * 4;
        left = new int[capacity];
        right = new int[capacity];
        up = new int[capacity];
        down = new int[capacity];
        column = new int[capacity];
        choice = new int[capacity];
        size = new int[maxColumns + 1];
    }

    /** Solves puzzle (9x9, 0 = empty) into solutions, stopping after limit solutions. */
    public void solve(int[][] puzzle) {
        solutions = new ArrayList<>();
        for (int c = 0; c <= columns; c++) {
            left[c] = c - 1;
            right[c] = c + 1;
            up[c] = down[c] = c;
            size[c] = 0;
        }
        // Closes the header ring, so the root and all headers form a circular list.
        left[0] = columns;
        right[columns] = 0;
        nodes = columns + 1;
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                for (int d = 1; d <= 9; d++) {
                    // A given cell adds only its own digit, so givens are forced. Two clashing
                    // givens leave some column with no rows, and no solution is found.
                    if (puzzle[r][c] == 0 || puzzle[r][c] == d) {
                        int box = r / 3 * 3 + c / 3;
                        // The choice id is (r * 9 + c) * 9 + d - 1. Row 1, column 2, digit 5 gives
                        // 11 * 9 + 4 = 103 and covers columns 11, 81 + 13 = 94, 162 + 22 = 184 and
                        // 243 + 4 = 247.
                        addRow((r * 9 + c) * 9 + d - 1, new int[]{r * 9 + c, 81 + r * 9 + d - 1,
                                162 + c * 9 + d - 1, 243 + box * 9 + d - 1});
                    }
                }
            }
        }
        search(0);
    }

    /**
     * Appends each node at the bottom of its column, just above the header, and splices it into a
     * circular row list that starts at first. Column numbers are offset by one to skip the root.
     */
    private void addRow(int id, int[] cols) {
        int first = nodes;
        for (int col : cols) {
            int n = nodes++;
            int header = col + 1;
            column[n] = header;
            choice[n] = id;
            up[n] = up[header];
            down[n] = header;
            down[up[header]] = n;
            up[header] = n;
            size[header]++;
            left[n] = n == first ? n : n - 1;
            right[n] = first;
            right[left[n]] = n;
            left[first] = n;
        }
    }

    private void search(int depth) {
        // An empty header ring means every constraint is covered.
        if (right[0] == 0) {
            int[][] grid = new int[9][9];
            for (int i = 0; i < depth; i++) {
                // Decodes the id. For 103, the row is 103 / 81 = 1, the column 103 / 9 % 9 = 2 and
                // the digit 103 % 9 + 1 = 5.
                grid[stack[i] / 81][stack[i] / 9 % 9] = stack[i] % 9 + 1;
            }
            solutions.add(grid);
            return;
        }
        // Picks the column with the fewest rows to keep branching small. An empty column means
        // this branch is a dead end.
        int best = right[0];
        for (int c = right[0]; c != 0; c = right[c]) {
            if (size[c] < size[best]) best = c;
        }
        if (size[best] == 0) return;
        cover(best);
        // limit is checked before each further branch, so once enough solutions are found the
        // recursion unwinds while still undoing every cover.
        for (int r = down[best]; r != best && solutions.size() < limit; r = down[r]) {
            stack[depth] = choice[r];
            for (int n = right[r]; n != r; n = right[n]) cover(column[n]);
            search(depth + 1);
            // Uncovers in the reverse order of covering, which restores the links exactly.
            for (int n = left[r]; n != r; n = left[n]) uncover(column[n]);
        }
        uncover(best);
    }

    /**
     * Unlinks the header from the ring. Then every other node of each row in this column is
     * removed from its own column, and the sizes are kept in step.
     */
    private void cover(int c) {
        right[left[c]] = right[c];
        left[right[c]] = left[c];
        for (int r = down[c]; r != c; r = down[r]) {
            for (int n = right[r]; n != r; n = right[n]) {
                up[down[n]] = up[n];
                down[up[n]] = down[n];
                size[column[n]]--;
            }
        }
    }

    /**
     * Exact inverse of cover. It walks up and left, so nodes are relinked in the reverse order
     * they were removed.
     */
    private void uncover(int c) {
        for (int r = up[c]; r != c; r = up[r]) {
            for (int n = left[r]; n != r; n = left[n]) {
                size[column[n]]++;
                up[down[n]] = n;
                down[up[n]] = n;
            }
        }
        right[left[c]] = c;
        left[right[c]] = c;
    }
}
