/*
 * Finds single-digit hints on a 9×9 grid of SudokuCell objects, where a value is a digit string
 * and "0" marks an empty cell, and cells are addressed by the index row * 9 + col. findHint first
 * rebuilds every cell's candidate set through calcAllPossibles. Then, for each empty cell and each
 * digit, it tries to show that all eight other cells of the box are either filled or unable to
 * hold the digit. The evidence comes from digits placed in crossing rows and columns, box-line
 * pointing, pairs on those lines, and pairs inside the box. The peer helpers and pair searches
 * only read the grid and the candidate sets, while calcAllPossibles replaces those sets, so
 * findHint calls it before any candidate test.
 */
package app.sudoku;

import android.util.Log;

import app.sudoku.core.grid.SudokuCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SudokuSolver2 {
    public String tag = SudokuSolver2.class.getSimpleName();


    /**
     * The caller's array itself is kept, not a copy, so calcAllPossibles replaces candidate sets
     * on the caller's own cells.
     */
    public SudokuCell[][] grid;

    public SudokuSolver2(SudokuCell[][] grid) {
        this.grid = grid;
    }

    /**
     * Rebuilds candidates for all 81 cells: an empty cell gets each digit 1–9 that none of its
     * getPeers cells holds, and a filled cell gets an empty set. Those empty sets let later size
     * tests skip filled cells without checking their value.
     */
    public void calcAllPossibles() {
        long stime = System.currentTimeMillis();
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                SudokuCell cell = this.grid[row][col];
                HashSet<String> possibles = new HashSet<>();
                if (!cell.value.equals("0")) {
                    // A filled cell keeps its set only when that set is already empty; a null or
                    // non-empty set is replaced, so afterwards every filled cell has a non-null
                    // empty set.
                    if (cell.candidates == null || cell.candidates.size() > 0) {
                        cell.candidates = possibles;
                    }
                    continue;
                }
                List<Integer> peers = this.getPeers(row, col);
                HashSet<String> peerValues = new HashSet<>();
                for (Integer peer : peers) {
                    // Empty peers contribute "0", which the digit loop below never tests.
                    peerValues.add(this.grid[peer / 9][peer % 9].value);
                }
                for (int v = 1; v <= 9; v++) {
                    String vStr = String.valueOf(v);
                    if (!peerValues.contains(vStr)) {
                        possibles.add(vStr);
                    }
                }
                cell.candidates = possibles;
            }
        }
        long etime = System.currentTimeMillis();
        Log.d(tag, "############ calcAllPossibles() Elapsed time: " + String.valueOf(etime - stime));
    }

    /**
     * Builds the box peers first, then the column cells outside the box, then the row cells
     * outside the box, so no index is listed twice and (row, col) is never included. findHint
     * relies on the box peers coming first when it counts filled box cells.
     */
    public List<Integer> getPeers(int row, int col) {
        SudokuCell c = grid[row][col];
        int b = c.getBox();
        List<Integer> peers = new ArrayList<Integer>();

        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (grid[i][j].getBox() == b) {
                    if (i != row || j != col) peers.add(i * 9 + j);
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            if (i != row && grid[i][col].getBox() != b) {
                peers.add(i * 9 + col);
            }
        }
        for (int i = 0; i < 9; i++) {
            if (i != col && grid[row][i].getBox() != b) {
                peers.add(row * 9 + i);
            }

        }
        return peers;
    }

    /**
     * The other eight cells of column col; the inner loop runs exactly once, with j fixed at col.
     */
    public List<Integer> getColumnPeers(int row, int col) {
        List<Integer> peers = new ArrayList<Integer>();

        for (int i = 0; i < 9; i++) {
            for (int j = col; j <= col; j++) {
                if (i != row || j != col) peers.add(i * 9 + j);
            }
        }
        return peers;
    }

    /**
     * Scans all 81 cells and keeps those sharing getBox() with (row, col), in row-major order,
     * leaving out (row, col) itself.
     */
    public List<Integer> getBoxPeers(int row, int col) {
        SudokuCell c = grid[row][col];
        int b = c.getBox();
        List<Integer> peers = new ArrayList<Integer>();

        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (grid[i][j].getBox() == b) {
                    if (i != row || j != col) peers.add(i * 9 + j);
                }
            }
        }
        return peers;
    }

    /**
     * The other eight cells of row row; the outer loop runs exactly once.
     */
    public List<Integer> getRowPeers(int row, int col) {
        List<Integer> peers = new ArrayList<Integer>();

        for (int i = row; i <= row; i++) {
            for (int j = 0; j < 9; j++) {
                if (i != row || j != col) peers.add(i * 9 + j);
            }
        }
        return peers;
    }

    /**
     * Scans empty cells row by row and digits 1–9 in order, and returns the first (cell, digit)
     * for which the filled box peers (valueCount) plus the empty box peers shown unable to take
     * the digit (affected) reach 8, so the digit fits nowhere else in the box. Returns null when
     * no pair reaches 8. Example: 4 filled box cells plus two crossing lines that each rule out 2
     * of the 4 empty cells give 4 + 4 = 8.
     */
    public SolveHint findHint() {
        // Recomputed on every call, so each size and contains test below reflects the grid as it
        // stands now.
        calcAllPossibles();

        long stime = System.currentTimeMillis();

        SolveHint hint;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                SudokuCell cell = this.grid[i][j];
                if (!cell.value.equals("0")) continue;

                List<Integer> allPeers = getPeers(i, j);
                // Kept as a set for the many contains and removeAll calls made for each crossing
                // line.
                Set<Integer> boxPeers = new HashSet<Integer>(getBoxPeers(i, j));
                List<Integer> ccells = getCrossLineCells(i, j);

                // checks all values for a candidate
                for (int index = 1; index <= 9; index++) {
                    String num = String.valueOf(index);
                    // Maps each pair cell to the pair values reported in the hint; it is rebuilt
                    // for every digit.
                    HashMap<Integer, HashSet<String>> pairCandidates = new HashMap<Integer, HashSet<String>>();

                    // value already exists, no way to hint.
                    int valueCount = 0;
                    boolean valueExists = false;
                    // Because getPeers lists the box first, the loop runs to the end whenever no
                    // peer holds num, and valueCount then equals the number of filled box peers.
                    // An early break happens only when the digit is skipped anyway.
                    for (Integer peer : allPeers) {
                        int pr = peer / 9;
                        int pc = peer % 9;
                        if (num.equals(grid[pr][pc].value)) {
                            valueExists = true;
                            break;
                        } else if (!grid[pr][pc].value.equals("0")) {
                            if (grid[pr][pc].getBox() == cell.getBox()) {
                                valueCount++;
                            }
                        }
                    }
                    if (valueExists) continue;

                    // Per digit, hintCells are the cells that justify the hint, affected the empty
                    // box cells of (i, j) ruled out for num, and usedRow and usedCol the lines
                    // already searched for pairs.
                    HashSet<Integer> hintCells = new HashSet<Integer>();
                    HashSet<Integer> affected = new HashSet<Integer>();
                    HashSet<Integer> usedRow = new HashSet<Integer>();
                    HashSet<Integer> usedCol = new HashSet<Integer>();
                    // cellLevel records the hardest technique used: 0 for placed digits only, 1
                    // for pointing, 2 for a box pair, 3 for a line pair.
                    int cellLevel = 0;
                    for (Integer k : ccells) {
                        int ir = k / 9;
                        int ic = k % 9;
                        String val = grid[ir][ic].value;

                        // has a value which is same to num
                        if (num.equals(val)) {
                            // find all peers in same line with (i, j)
                            HashSet<Integer> emptyPeers = getEmptyPeersInLine(i, j, ir, ic);
                            // A placed num on this crossing line removes num from the box cells of
                            // (i, j) on the same line; a line that meets no empty box cell adds
                            // nothing.
                            if (emptyPeers.size() > 0) {
                                hintCells.add(ir * 9 + ic);
                                affected.addAll(emptyPeers);
                            }
                        } else if (val.equals("0")) {
                            // ignore cells to check which have been all used for another OX cell.
                            int k_line_type = -1;
                            SudokuCell newCell = grid[ir][ic];
                            // same row, or same column
                            boolean onColumn = (cell.getBox() % 3) == (newCell.getBox() % 3);
                            if (onColumn) {
                                k_line_type = 1;
                            } else {
                                k_line_type = 0;
                            }

                            // the cells of that box holding num all lie in one line
                            List<Integer> valueCells = collectValueCells(ir, ic, k_line_type, num);
                            // A non-null list means every empty cell of k's box that can take num
                            // lies on k's line, so num cannot appear on that line inside the box
                            // of (i, j); at least two such cells are required.
                            if (valueCells != null && valueCells.size() > 1) {
                                HashSet<Integer> emptyPeers = getEmptyPeersInLine(i, j, ir, ic);
                                if (emptyPeers.size() > 0) {
                                    hintCells.addAll(valueCells);
                                    affected.addAll(emptyPeers);
                                    if (cellLevel < 1) {
                                        cellLevel = 1;
                                    }
                                }
                            }
                            // Once the box is fully accounted for, further lines cannot change the
                            // result.
                            if (affected.size() + valueCount == 8) break;

                            // no other x chain to find here, fast forward to check next candidate.
                            boolean usedBefore = k_line_type == 1 ? usedCol.contains(ic) :
                                            k_line_type == 0 ? usedRow.contains(ir) : false;
                            // The line is recorded even when the pair search below is then
                            // skipped, so each row or column is searched for pairs at most once
                            // per digit.
                            if (k_line_type == 1) {
                                usedCol.add(ic);
                            } else if (k_line_type == 0){
                                usedRow.add(ir);
                            }

                            // Skips the pair search when k already served as a pointing cell or
                            // its line was searched before.
                            if (hintCells.contains(ir * 9 + ic) || usedBefore) continue;

                            // valuePeers is k plus the rest of its line, and vpCopy keeps only the
                            // cells of that line outside the box of (i, j), where the first pair
                            // cell must be.
                            List<Integer> valuePeers = new ArrayList<Integer>();
                            List<Integer> vpCopy = new ArrayList<Integer>();

                            valuePeers.add(k);
                            vpCopy.add(k);

                            if (k_line_type == 0) { // same row.
                                List<Integer> lp = getRowPeers(ir, ic);
                                valuePeers.addAll(lp);
                                vpCopy.addAll(lp);
                            } else {
                                List<Integer> lp = getColumnPeers(ir, ic);
                                valuePeers.addAll(lp);
                                vpCopy.addAll(lp);
                            }

                            // exclude same box cells.
                            vpCopy.removeAll(boxPeers);

                            /*
                             * Method1:
                             * find (p1, p2) so that: [p1, p2] == XY.
                             */
                            HashMap<Integer, HashSet<String>> np_map = null;
                            for (Integer p1: vpCopy) {
                                // The copy becomes the shared value for both pair cells in np_map.
                                HashSet<String> p1_can = new HashSet<String>(grid[p1/9][p1%9].candidates);
                                // Filled cells got empty candidate sets in calcAllPossibles, so
                                // this size test also skips them. That is why findHint recomputes
                                // candidates first.
                                if (p1_can.size() != 2 || !p1_can.contains(num)) continue;
                                Iterator<Integer> iter = valuePeers.iterator();
                                int p2 = -1;
                                while (iter.hasNext()) {
                                    Integer p = iter.next();
                                    // == compares Integer objects; it matches equal indexes here
                                    // because boxing the values 0–80 returns the cached Integer
                                    // instances.
                                    if (p1 == p) continue;
                                    SudokuCell p2Cell = grid[p/9][p%9];
                                    if (p2Cell.value.equals("0")) {
                                        HashSet<String> intersect = new HashSet<String>(p2Cell.candidates);
                                        // The partner must have exactly two candidates, lie
                                        // outside the box of (i, j) and share both of p1's
                                        // candidates; since p1 holds num, num is then confined to
                                        // p1 and p2 on this line.
                                        if (intersect.size() == 2) {
                                            if (boxPeers.contains(p)) continue;
                                            intersect.retainAll(p1_can);
                                            if (intersect.size() == 2) {
                                                p2 = p; break;
                                            }
                                        }
                                    }
                                }
                                if (p2 < 0) continue;

                                np_map = new HashMap<>();
                                np_map.put(p1, p1_can);
                                np_map.put(p2, p1_can);
                                break;
                            }

                            /*
                             * Method2:
                             * find (p1, p2) sharing two values, one of them num, that no other empty cell of the line holds.
                             */
                            if (np_map == null) {
                                // Every ordered pair of p1's candidates that includes num is tried
                                // as list2, so (a, b) and (b, a) are both tested as the same set.
                                List<String> list1;
                                HashSet<String> list2;
                                outer:
                                for (Integer p1 : vpCopy) {
                                    SudokuCell p1Cell = grid[p1 / 9][p1 % 9];
                                    list1 = new ArrayList<>(p1Cell.candidates);
                                    if (list1.size() < 2) continue;
                                    for (int g1 = 0; g1 < list1.size(); g1++) {
                                        String p1Value = list1.get(g1);
                                        for (int g2 = 0; g2 < list1.size(); g2++) {
                                            if (g1 == g2) continue;
                                            list2 = new HashSet<String>();
                                            list2.add(p1Value);
                                            list2.add(list1.get(g2));
                                            if (!list2.contains(num)) continue;
                                            int p2 = -1;
                                            // total_hc counts line cells holding both values,
                                            // starting at 1 for p1; the pair qualifies only if
                                            // exactly one other empty cell holds both and no empty
                                            // cell holds just one. Example: p1 {3,5,7}, list2
                                            // {3,5}, one other cell {3,5,8} and no other 3 or 5 on
                                            // the line give total_hc 2 and a pair.
                                            int total_hc = 1;
                                            boolean hasValue = false;
                                            Iterator<Integer> iter = valuePeers.iterator();
                                            while (iter.hasNext()) {
                                                Integer p = iter.next();
                                                if (p1 == p) continue;
                                                SudokuCell p2Cell = grid[p / 9][p % 9];
                                                if (p2Cell.value.equals("0")) {
                                                    Set<String> intersect = new HashSet<String>(p2Cell.candidates);
                                                    intersect.retainAll(list2);
                                                    if (intersect.size() >= 2) {
                                                        // A cell in the box of (i, j) holding both values
                                                        // rejects this combination, since the pair has to
                                                        // sit outside that box.
                                                        if (boxPeers.contains(p)) {
                                                            hasValue = true;
                                                            break;
                                                        }
                                                        total_hc++;
                                                        p2 = p;
                                                        if (total_hc > 2) {
                                                            break;
                                                        }
                                                    } else if (intersect.size() > 0) {
                                                        hasValue = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (total_hc != 2 || hasValue) continue;
                                            if (np_map == null) np_map = new HashMap<>();
                                            np_map.put(p1, list2);
                                            np_map.put(p2, list2);
                                            // The labeled break leaves both value loops and the p1
                                            // loop as soon as the first pair is found.
                                            break outer;
                                        }
                                    }
                                }
                            }

                            if (np_map != null && np_map.size() > 0) {
                                Set<Integer> npPeers = np_map.keySet();

                                // the naked pair must lie outside the box of (i, j)
                                boolean pairInSameBox = false;
                                for (Integer np: npPeers) {
                                    if (cell.getBox() == grid[np/9][np%9].getBox()) {
                                        pairInSameBox = true;
                                        break;
                                    }
                                }
                                // This continue moves on to the next cross-line cell and also
                                // skips the early-exit check at the end of the loop body.
                                if (pairInSameBox) continue;

                                HashSet<Integer> emptyPeers = getEmptyPeersInLine(i, j, ir, ic);
                                if (emptyPeers.size() > 0) {
                                    // A pair that rules out no new box cell is not added as a
                                    // reason.
                                    if (affected.containsAll(emptyPeers)) continue;
                                    hintCells.addAll(npPeers);
                                    affected.addAll(emptyPeers);
                                    pairCandidates.putAll(np_map);
                                    // Level 3 overrides any lower level already set for this
                                    // digit.
                                    cellLevel = 3;
                                }
                            }
                        }
                        if (affected.size() + valueCount == 8) break;
                    }

                    // With 6 or 7 box peers accounted for, the remaining ones are tried as a box
                    // pair without num, and the pair cells join affected. Example: valueCount 2
                    // and affected 4 give 6; if the two remaining empty cells both hold exactly
                    // {4, 6} while num is 9, they form the pair and the total becomes 8.
                    int total_peers_affected = affected.size() + valueCount;


                    if (total_peers_affected < 8 && total_peers_affected >= 6) {
                        HashMap<Integer, HashSet<String>> npMap = findNakedPairForValue(i, j, num, affected, false);
                        if (npMap != null && npMap.size() > 0) {
                            // Raises the level to 2 but keeps 3 if a line pair was already used.
                            cellLevel = cellLevel >= 3 ? cellLevel : 2;
                            affected.addAll(npMap.keySet());
                            pairCandidates.putAll(npMap);
                        }
                    }

                    // found, using method3, go next step.
                    if (affected.size() + valueCount == 8) {
                        Log.d(tag, "====================method3 found.====================");
                        hint = new SolveHint();
                        hint.cells = hintCells;
                        hint.affected = affected;
                        hint.candidates = pairCandidates;
                        hint.cell = i * 9 + j;
                        hint.value = num;
                        hint.method = 3;
                        hint.level = cellLevel;

                        long etime = System.currentTimeMillis();
                        Log.d(tag, "====================method3 elapsed time: " + String.valueOf(etime - stime));
                        return hint;
                    }
                }
            }
        }
        long etime = System.currentTimeMillis();
        Log.d(tag, "====================method3 elapsed time: " + String.valueOf(etime - stime));

        // null means no empty cell and digit reached a count of 8.
        return null;
    }

    /*
     * get the cells outside the box of (row, col) that lie in the other rows and columns of that box.
     */
    public List<Integer> getCrossLineCells(int row, int col) {
        // Requires a non-null grid cell at (row, col); only its getBox() value is used to pick the
        // lines.
        SudokuCell c = grid[row][col];
        int b = c.getBox();
        List<Integer> peers = new ArrayList<Integer>();
        List<Integer> otherRows = new ArrayList<Integer>();
        List<Integer> otherCols = new ArrayList<Integer>();

        // otherRows gains a row once for every box cell in it, and otherCols likewise, so a row or
        // column can be listed several times and each of its cross-line cells then appears more
        // than once in the result.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (grid[i][j].getBox() == b) {
                    if (i != row) otherRows.add(i);
                    if (j != col) otherCols.add(j);
                }
            }
        }
        // With the usual 3×3 boxes, for (4, 4) these are the cells of rows 3 and 5 and of columns
        // 3 and 5 that lie outside the centre box.
        for (int i : otherRows) {
            for (int j = 0; j < 9; j++) {
                if (grid[i][j].getBox() != b) {
                    peers.add((i) * 9 + j);
                }
            }
        }
        for (int i : otherCols) {
            for (int j = 0; j < 9; j++) {
                if (grid[j][i].getBox() != b) {
                    // Here i is the column and j the row, so i + j * 9 is the usual row * 9 + col.
                    peers.add(i+j  * 9);
                }
            }
        }
        return peers;
    }

    /**
     * Returns the empty cells of the box of (row, col) that lie in row ir or column ic; (row, col)
     * itself is not excluded if it is empty and shares ir or ic. findHint passes a cross-line cell
     * whose line marks the box cells where num is ruled out.
     */
    public final HashSet<Integer> getEmptyPeersInLine(int row, int col, int ir, int ic) {

        SudokuCell c = grid[row][col];
        int b = c.getBox();
        HashSet<Integer> emptyPeers = new HashSet<Integer>();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (grid[i][j].getBox() == b && (i == ir || j == ic) && grid[i][j].value.equals("0")) {
                    emptyPeers.add(i * 9 + j);
                }
            }
        }
        return emptyPeers;
    }

    /*
     * find a naked pair among the box peers of (row, col) whose values do not include <num>.
     */
    public final HashMap<Integer, HashSet<String>> findNakedPairForValue(int row, int col, String num, HashSet<Integer> affected, boolean includeMySelf) {

        // Both lists start as the box peers; allPeers then drops the cells already in affected and
        // supplies the first pair cell, while the partner and conflict checks scan the full
        // boxPeers.
        List<Integer> boxPeers = getBoxPeers(row, col);
        List<Integer> allPeers = getBoxPeers(row, col);

        if (affected != null) {
            allPeers.removeAll(affected);
        }

        // With includeMySelf, (row, col) joins both lists and duplicateValues is emptied, so the
        // cell's own candidates no longer restrict the values of a Method2 pair.
        if (includeMySelf) {
            boxPeers.add(row * 9 + col);
            allPeers.add(row * 9 + col);
        }

        SudokuCell mainCell = grid[row][col];
        // The cell's own candidate set is only read here, because removeAll below acts on list2.
        HashSet<String> duplicateValues = mainCell.candidates;

        if (includeMySelf) {
            duplicateValues = new HashSet<String>();
        }

        /*
         * Method1:
         * find (p1, p2) so that: [p1, p2] == XY.
         */
        for (Integer peer : allPeers) {
            int tr = peer / 9;
            int tc = peer % 9;
            SudokuCell tmpCell = grid[tr][tc];
            HashSet<String> intersect = new HashSet<String>(tmpCell.candidates);
            // A cell without exactly two candidates is skipped, and filled cells fall out here
            // because their candidate sets are empty.
            if (intersect.size() != 2) continue;
            if (intersect.contains(num)) continue;

            int pairPeer = -1;

            Iterator<Integer> iter = boxPeers.iterator();
            while (iter.hasNext()) {
                Integer tkv = iter.next();
                // Identity comparison of boxed indexes, which works for the same cached-Integer
                // reason as in findHint.
                if (peer == tkv) continue;
                SudokuCell tCell = grid[tkv / 9][tkv % 9];
                if (tCell.value.equals("0")) {
                    HashSet<String> tIntersect = new HashSet<String>(tCell.candidates);
                    if (tIntersect.size() == 2) {
                        tIntersect.retainAll(intersect);
                        if (tIntersect.size() == 2) {
                            pairPeer = tkv; break;
                        }
                    }
                }
            }
            if (pairPeer < 0) continue;

            HashMap<Integer, HashSet<String>> np_map = new HashMap<Integer, HashSet<String>>();
            // Both keys map to the same intersect set object.
            np_map.put(peer, intersect);
            np_map.put(pairPeer, intersect);
            return np_map;
        }

        /*
         * Method2:
         * find (p1, p2) sharing two values without num, that no other empty cell of the box holds.
         */
        for (Integer peer : allPeers) {
            int tr = peer / 9;
            int tc = peer % 9;
            SudokuCell tmpCell = grid[tr][tc];
            List<String> list1 = new ArrayList<String>(tmpCell.candidates);
            if (list1.size() < 2) continue;
            for (int g1 = 0; g1 < list1.size(); g1++) {
                String p1Value = list1.get(g1);
                if (p1Value.equals(num)) continue;
                for (int g2 = 0; g2 < list1.size(); g2++) {
                    if (g1 == g2) continue;
                    if (list1.get(g2).equals(num)) continue;
                    HashSet<String> list2 = new HashSet<String>();
                    list2.add(p1Value);
                    list2.add(list1.get(g2));
                    // Values that (row, col) can still take are removed, so a pair needs two
                    // values the target cell cannot hold; num itself was already excluded by the
                    // g1 and g2 checks.
                    list2.removeAll(duplicateValues);
                    if (list2.size() < 2) continue;
                    int p2 = -1;
                    int total_hc = 1;
                    boolean hasValue = false;
                    Iterator<Integer> iter = boxPeers.iterator();
                    while (iter.hasNext()) {
                        Integer p = iter.next();
                        if (peer == p) continue;
                        SudokuCell p2Cell = grid[p / 9][p % 9];
                        if (p2Cell.value.equals("0")) {
                            Set<String> intersect = new HashSet<String>(p2Cell.candidates);
                            intersect.retainAll(list2);
                            // As in findHint's line search, exactly one other empty box cell may
                            // hold both values, and none may hold only one of them.
                            if (intersect.size() >= 2) {
                                total_hc++;
                                p2 = p;
                                if (total_hc > 2) {
                                    break;
                                }
                            } else if (intersect.size() > 0) {
                                hasValue = true;
                                break;
                            }
                        }
                    }
                    if (total_hc != 2 || hasValue) continue;

                    HashMap<Integer, HashSet<String>> np_map = new HashMap<Integer, HashSet<String>>();
                    np_map.put(peer, list2);
                    np_map.put(p2, list2);
                    return np_map;
                }
            }
        }
        // null when neither search finds a pair.
        return null;
    }

    /*
     * collect (row, col) and the empty box cells holding num, or null if any of them
     * leaves the line given by type (0 row, 1 column).
     */
    public final List<Integer> collectValueCells(int row, int col, int type, String num) {

        // (row, col) must itself be able to take num, and its candidate set must be non-null,
        // which calcAllPossibles guarantees for every cell.
        if (!grid[row][col].candidates.contains(num)) {
            return null;
        }

        List<Integer> ccells = new ArrayList<Integer>();
        ccells.add(row * 9 + col);

        // Example with the usual boxes, type 0 and (row, col) = (0, 5): box cells holding num at
        // (0, 3) and (0, 4) give [5, 3, 4], while one at (1, 3) gives null.
        boolean finished = true;
        List<Integer> peers = getBoxPeers(row, col);
        for (Integer peer : peers) {
            if (!grid[peer / 9][peer % 9].value.equals("0")) {
                continue;
            }
            if (!grid[peer / 9][peer % 9].candidates.contains(num)) {
                continue;
            }
            int pr = peer / 9;
            int pc = peer % 9;
            if (pr == row && pc == col) {
                continue;
            }
            // 0 means the same row, 1 the same column and -1 neither; only the requested type is
            // accepted, so a cell of type -1 always ends the search with null.
            int num_line_type = pr == row ? 0 : pc == col ? 1 : -1;
            if (num_line_type == type) {
                ccells.add(pr * 9 + pc);
            } else {
                finished = false;
                break;
            }
        }
        return finished ? ccells : null;
    }

    /**
     * Runs the same two searches as findNakedPairForValue over the other cells of the row (type 0)
     * or column of (row, col), after removing affected. Unlike the box version, the partner and
     * conflict checks also use this reduced list, so cells in affected are never inspected.
     */
    public final HashMap<Integer, HashSet<String>> findNakedPairInUnit(int type, /* 0 for row, otherwise column */
     int row, int col, String num, HashSet<Integer> affected) {
        List<Integer> peers = null;

        if (type == 0){
            peers = getRowPeers(row, col);
        } else {
            peers = getColumnPeers(row, col);
        }

        if (affected != null) {
            peers.removeAll(affected);
        }

        SudokuCell mainCell = grid[row][col];
        // Method2 skips any value in this set, which also excludes num whenever num is still a
        // candidate of (row, col).
        HashSet<String> duplicateValues = mainCell.candidates;

        /*
         * Method1:
         * find (p1, p2) so that: [p1, p2] == XY.
         */
        for (Integer peer : peers) {
            int tr = peer / 9;
            int tc = peer % 9;
            SudokuCell tmpCell = grid[tr][tc];
            HashSet<String> intersect = new HashSet<String>(tmpCell.candidates);
            // Method1 excludes num directly but does not consult duplicateValues.
            if (intersect.size() != 2) continue;
            if (intersect.contains(num)) continue;

            int pairPeer = -1;

            Iterator<Integer> iter = peers.iterator();
            while (iter.hasNext()) {
                Integer tkv = iter.next();
                if (peer == tkv) continue;
                SudokuCell tCell = grid[tkv / 9][tkv % 9];
                if (tCell.value.equals("0")) {
                    HashSet<String> tIntersect = new HashSet<String>(tCell.candidates);
                    if (tIntersect.size() == 2) {
                        tIntersect.retainAll(intersect);
                        if (tIntersect.size() == 2) {
                            pairPeer = tkv; break;
                        }
                    }
                }
            }
            if (pairPeer < 0) continue;

            HashMap<Integer, HashSet<String>> np_map = new HashMap<Integer, HashSet<String>>();
            np_map.put(peer, intersect);
            np_map.put(pairPeer, intersect);
            return np_map;
        }

        /*
         * Method2:
         * find (p1, p2) sharing two values not among the candidates of (row, col), that no other empty cell of the line holds.
         */
        for (Integer peer : peers) {
            int tr = peer / 9;
            int tc = peer % 9;
            SudokuCell tmpCell = grid[tr][tc];
            List<String> list1 = new ArrayList<String>(tmpCell.candidates);
            if (list1.size() < 2) continue;
            for (int g1 = 0; g1 < list1.size(); g1++) {
                String p1Value = list1.get(g1);
                if (duplicateValues.contains(p1Value)) continue;
                for (int g2 = 0; g2 < list1.size(); g2++) {
                    if (g1 == g2) continue;
                    if (duplicateValues.contains(list1.get(g2))) continue;
                    HashSet<String> list2 = new HashSet<String>();
                    list2.add(p1Value);
                    list2.add(list1.get(g2));
                    int p2 = -1;
                    boolean hasValue = false;
                    Iterator<Integer> iter = peers.iterator();
                    int total_hc = 1;
                    while (iter.hasNext()) {
                        Integer p = iter.next();
                        if (peer == p) continue;
                        SudokuCell p2Cell = grid[p / 9][p % 9];
                        if (p2Cell.value.equals("0")) {
                            Set<String> intersect = new HashSet<String>(p2Cell.candidates);
                            intersect.retainAll(list2);
                            if (intersect.size() >= 2) {
                                total_hc++;
                                p2 = p;
                                if (total_hc > 2) {
                                    break;
                                }
                            } else if (intersect.size() > 0) {
                                hasValue = true;
                                break;
                            }
                        }
                    }
                    // A pair needs exactly one other empty cell holding both values and no empty
                    // cell holding just one of them.
                    if (total_hc != 2 || hasValue) continue;
                    HashMap<Integer, HashSet<String>> np_map = new HashMap<Integer, HashSet<String>>();
                    np_map.put(peer, list2);
                    np_map.put(p2, list2);
                    return np_map;
                }
            }
        }
        // null when neither search finds a pair.
        return null;
    }
}
