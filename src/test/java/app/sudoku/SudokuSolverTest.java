/*
 * Tests the exact solver on bundled puzzle assets and on hand-made grids, and checks that the
 * step-by-step solver's hint agrees with the exact solution. solve stops the search at two
 * solutions, which is enough to tell one solution from several. bundled reads the same
 * comma-separated form the board files use.
 */
package app.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sudoku.core.grid.SudokuCell;

@RunWith(RobolectricTestRunner.class)
public class SudokuSolverTest {

    /** Reads a bundled puzzle as HomeFragment stores it: 81 cells, each followed by ",". */
    public static int[][] bundled(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // split drops the empty string after the final comma, and trim allows spaces or line
            // ends around a digit.
            String[] cells = new String(in.readAllBytes(), StandardCharsets.UTF_8).split(",");
            int[][] grid = new int[9][9];
            for (int i = 0; i < 81; i++) grid[i / 9][i % 9] = Integer.parseInt(cells[i].trim());
            return grid;
        }
    }

    public static SudokuSolver solve(int[][] puzzle) {
        SudokuSolver solver = new SudokuSolver(730, 324);
        solver.limit = 2;
        solver.solve(puzzle);
        return solver;
    }

    @Test
    public void bundledPuzzleHasOneValidSolutionKeepingItsGivens() throws Exception {
        int[][] puzzle = bundled("hard1.sudo");
        SudokuSolver solver = solve(puzzle);
        assertEquals(1, solver.solutions.size());
        int[][] s = solver.solutions.get(0);
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, box = 0;
            for (int j = 0; j < 9; j++) {
                if (puzzle[i][j] != 0) assertEquals(puzzle[i][j], s[i][j]);
                // A unit holding 1..9 once each sets bits 1..9, i.e. 2+4+…+512 = 0x3fe. A repeated
                // digit leaves some bit unset, and a 0 sets bit 0, so either one fails the check.
                row |= 1 << s[i][j];
                col |= 1 << s[j][i];
                // For a given i, j walks box i in reading order: its top-left cell is (i/3*3,
                // i%3*3). E.g. i = 4, j = 5 gives cell (3+1, 3+2) = (4, 5).
                box |= 1 << s[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3];
            }
            assertEquals(0x3fe, row);
            assertEquals(0x3fe, col);
            assertEquals(0x3fe, box);
        }
    }

    @Test
    public void stopsAtTheLimitAndFindsNoneForAContradiction() {
        int[][] open = new int[9][9];
        open[0] = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        // One full row leaves far more than two completions, so a count of exactly 2 shows the
        // search stopped at the limit.
        assertEquals(2, solve(open).solutions.size());

        int[][] clash = new int[9][9];
        clash[0][0] = 5;
        clash[4][0] = 5;
        // Two 5s in column 0 can't be completed, so no solution is found.
        assertEquals(0, solve(clash).solutions.size());
    }

    @Test
    public void humanHintGivesTheSolutionsDigit() throws Exception {
        int[][] puzzle = bundled("medium1.sudo");
        int[][] solution = solve(puzzle).solutions.get(0);
        SudokuCell[][] cells = new SudokuCell[9][9];
        for (int i = 0; i < 81; i++) {
            cells[i / 9][i % 9] = new SudokuCell(i);
            cells[i / 9][i % 9].value = String.valueOf(puzzle[i / 9][i % 9]);
        }
        SolveHint hint = new SudokuSolver2(cells).findHint();
        assertNotNull(hint);
        // The hint must target a cell that is still empty, and its digit must match the exact
        // solver's first solution for that cell.
        assertEquals("0", cells[hint.cell / 9][hint.cell % 9].value);
        assertEquals(String.valueOf(solution[hint.cell / 9][hint.cell % 9]), hint.value);
    }
}
