/*
 * Draws a 9x9 Sudoku board and turns touches into cell selection. The 81 SudokuCell objects in
 * cells hold each cell's value, colours, typeface and candidates; the setter methods change those
 * fields and call invalidate(), and onDraw paints whatever the fields hold at that moment. onDraw
 * paints backgrounds, then values and pencil-mark candidates, then grid lines, and, when solveMode
 * is 1, a hint overlay chosen by highlightMode. The overlay reads hint, so setHint must be called
 * before that overlay can draw. Touch events map screen points to cell indexes through the layout
 * that onDraw computes on its first pass.
 */
package com.prilavel.shudu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.sudoku.SolveHint;
import app.sudoku.core.grid.SudokuCell;

import com.prilavel.shudu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cell index runs from 0 to 80 as row * 9 + col, so index / 9 gives the row and index % 9 the
 * column in every method below.
 */
public class SudokuNineGridView extends View {
    /**
     * Indexed [row][col]; every slot is filled in the constructor, so no entry is null.
     */
    public SudokuCell[][] cells = new SudokuCell[9][9]; // 表格方块
    /**
     * While true, the next onDraw recomputes the geometry from the canvas size and then clears it.
     * Setting it back to true forces a new layout on the next draw.
     */
    public boolean layoutDirty = true; // 是否重新计算布局

    /**
     * Outer edges of the board in pixels, set by computeGridLayout; cells start one lineWidth
     * inside gridLeft and gridTop.
     */
    public float gridLeft;
    public float gridTop;
    public float gridRight;
    public float gridBottom;
    /**
     * Pixel size of one cell, excluding grid lines; every x or y position below is an edge plus n
     * * (cellWidth + lineWidth).
     */
    public float cellWidth; // 方块的宽和高
    public float cellHeight;
    /**
     * computeGridLayout resets this to 1 pixel, so a value set here before the first draw does not
     * survive.
     */
    public float lineWidth = 1;
    /**
     * Paddings are in dp: computeGridLayout multiplies them by density before using them as
     * pixels.
     */
    public int paddingLeft = 1;
    public int paddingRight = 1;
    public int paddingTop = 1;
    public int paddingBottom = 1;

    /**
     * -1 means no cell is selected; it is written by selectCell and on touch release.
     */
    public int selectedCell = -1; // 选择单元格的index
    /**
     * Remembers the last cell reached during a drag, so moving within one cell does not call
     * selectCell again on every event.
     */
    public int lastTouchedCell = -1;
    /**
     * Copied from the hint's method by setHint; onDraw draws an overlay only for 1, 2, 3 or 5, and
     * -1 turns it off.
     */
    public int highlightMode = -1;
    /**
     * Only the value 1 enables the hint overlay in onDraw.
     */
    public int solveMode = 0;
    /**
     * When true, onDraw draws the candidate digits in cells whose text is empty.
     */
    public boolean showTags = false;
    /**
     * Read by selectCell to decide whether related cells get a highlight background.
     */
    public boolean enableHighlight = false;
    /**
     * Source of cells, affected cells, candidates and value for the overlay; it stays null until
     * setHint.
     */
    public SolveHint hint;
    /**
     * Canvas size from the last layout pass.
     */
    public int width;
    public int height;
    /**
     * Display density from the resources: multiplies dp paddings, text sizes and overlay stroke
     * widths into pixels.
     */
    public float density; // dpi inch 计算密度

    /**
     * One Paint reused for every shape and glyph; each drawing step sets the colour, style, width
     * and text attributes it needs first.
     */
    public Paint paint;

    /**
     * 构造函数，初始化表格方块
     * @param context
     * @param attrs
     */
    public SudokuNineGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        int j = 0;
        // cells[i][j] 表示第i行，第j列
        for(int i=0; i<9; i++){
            for(j=0; j<9; j++) {
                // The index passed here equals i * 9 + j, so the cell's getIndex() matches its
                // position in the array.
                cells[i][j] = new SudokuCell(i * 9 + j);
                cells[i][j].value = "0";
                cells[i][j].textColor = Color.BLACK;
                cells[i][j].typeface = SudokuCell.TYPEFACE_NORMAL;
                // 背景色
                if(cells[i][j].getIndex() % 2 == 0){
                    // Because 9 is odd, index parity equals (row + col) parity, giving a
                    // checkerboard: index 0 at (0,0) is grey and index 9 at (1,0) is white.
                    cells[i][j].backgroundColor = 0xB0DFDFDF;
                }
                else{
                    cells[i][j].backgroundColor = Color.WHITE;
                }
            }
        }
        // Repeats the field initialisers so a constructed view starts from the same state as after
        // clearBoard.
        paddingLeft = paddingTop = paddingRight = paddingBottom = 1;
        lineWidth = 1f;
        selectedCell = -1;
        lastTouchedCell = -1;
        highlightMode = -1;

        solveMode = 0;
        showTags = false;
        enableHighlight = false;
        // resources获取数据
        density = context.getResources().getDisplayMetrics().density;
        // A single Paint is created once here and reused by every onDraw call.
        paint = new Paint();
    }

    public boolean isShowTags() {
        return this.showTags;
    }

    /**
     * Marks a cell as a given: orange background, bold typeface and blue text. selectCell and the
     * clear methods later reset this background and typeface.
     */
    public void setGivenValue(int index,String value) {
        cells[index/9][index%9].backgroundColor = 0xffff8800;
        cells[index/9][index%9].value = value;
        cells[index/9][index%9].textColor = 0xff303afa;
        cells[index/9][index%9].typeface = SudokuCell.TYPEFACE_BOLD;
        invalidate();
    }

    /**
     * Turning highlightMode off stops any hint overlay, while the cell itself is drawn red with a
     * white question mark.
     */
    public void markUnknownCell(int index) {
        this.highlightMode = -1;
        cells[index/9][index%9].backgroundColor = Color.RED;
        cells[index/9][index%9].textColor = Color.WHITE;
        cells[index/9][index%9].value = "?";
        cells[index/9][index%9].typeface = SudokuCell.TYPEFACE_BOLD;
        invalidate();
    }

    /**
     * 设置显示顺序
     * background->text->line
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The layout comes from the canvas size on the first draw, so cellIndexAt only gives valid
        // indexes after one onDraw has run.
        if (layoutDirty) { // 计算布局
            computeGridLayout(canvas.getWidth(), canvas.getHeight());
            layoutDirty = false;
        }
        // Full alpha is restored on each draw because paint may hold any state left by the
        // previous frame's overlay.
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // Used as the stroke width when candidate digits are drawn in the overlay.
        float textStrokeWidth = lineWidth * 2;

        // Each cell starts one lineWidth past the grid edge, and x and y advance by cellWidth +
        // lineWidth, leaving room for the line between cells.
        float y = gridTop + lineWidth;
        for (int i = 0; i < 9; i++) {
            float x = gridLeft + lineWidth;
            for (int j = 0; j < 9; j++) {
                // 先绘制填充色
                int backgroundColor = cells[i][j].getBackgroundColor();
                paint.setColor(backgroundColor);
                canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);
                // 然后设置方格bounds
                if (layoutDirty) {
                    // Because layoutDirty is cleared before the loop starts, this branch runs only
                    // when layoutDirty is set again between that reset and here.
                    RectF bounds = new RectF();
                    bounds.left = x;
                    bounds.top = y;
                    bounds.right = x + cellWidth;
                    bounds.bottom = y + cellHeight;
                    cells[i][j].setBounds(bounds);
                }
                // 绘制文本
                int textSize = cells[i][j].getTextSize();
                int textColor = cells[i][j].getTextColor();
                Typeface typeface = cells[i][j].getTypeface();
                String value = cells[i][j].getText();
                paint.setColor(textColor);
                paint.setTextSize(textSize * density);
                paint.setTypeface(typeface);
                paint.setTextAlign(Paint.Align.CENTER);
                // Centre alignment places x; the baseline is moved down a third of the scaled text
                // size so the glyph sits roughly centred in the cell vertically.
                canvas.drawText(value, x + cellWidth / 2, y + cellHeight / 2 + textSize*density / 3, paint);

                if (this.isShowTags()) {
                    // Candidates are drawn only where the cell's text is empty, so a filled cell
                    // never shows pencil marks.
                    if (value.equals("")) {
                        int oldColor = paint.getColor();
                        // Candidate digits use 45 percent of the cell text size, so three of them
                        // fit across a cell.
                        float ratio = 0.45f;
                        paint.setColor(Color.BLACK);
                        paint.setTextSize(textSize * ratio * density);
                        paint.setTypeface(SudokuCell.TYPEFACE_NORMAL);
                        float centerX = x + cellWidth / 2;
                        float centerY = y + cellHeight / 2;
                        HashSet<String> candidates = cells[i][j].candidates;
                        if (candidates != null && candidates.size() > 0) {
                            for (String num : candidates) {
                                // Digit n goes to slot n - 1 in a 3x3 layout: column offset (slot
                                // % 3 - 1), row offset (slot / 3 - 1). For example, "1" lands up
                                // and left of centre, "5" at the centre and "9" down and right.
                                // Each candidate must parse as an integer, or Integer.valueOf
                                // throws.
                                Integer index = Integer.valueOf(num) - 1;
                                canvas.drawText(num, centerX + (index % 3 - 1) * textSize * ratio * density, centerY + (index / 3 - 1) * textSize * ratio * density + ratio * textSize * density * 1 / 3, paint);
                            }
                        }
                        // Colour is restored so the next cell starts from the text colour set for
                        // this one.
                        paint.setColor(oldColor);
                    }
                }

                // Advances to the next column; y advances once per row after the inner loop.
                x = x + cellWidth + lineWidth;
            }
            y = y + cellHeight + lineWidth;
        }
        // line
        paint.setColor(Color.BLACK);
        for (int i = 0; i < 10; i++) {
            paint.setStrokeWidth(lineWidth);
            if (i == 3 || i == 6)
                paint.setStrokeWidth(3f * lineWidth);
            // Line i sits at gridTop + i * (cellHeight + lineWidth), exactly the gap the cell loop
            // left before row i.
            canvas.drawLine(gridLeft,
                    gridTop + i * (cellHeight + lineWidth),
                    gridRight,
                    gridTop + i * (cellHeight + lineWidth), paint);
        }
        // The same ten-line pattern for the vertical lines, with the box borders again at 3 and 6.
        for (int i = 0; i < 10; i++) {
            paint.setStrokeWidth(lineWidth);
            if (i == 3 || i == 6)
                paint.setStrokeWidth(3f * lineWidth);
            canvas.drawLine(gridLeft + i * (cellWidth + lineWidth),
                    gridTop,
                    gridLeft + i * (cellWidth + lineWidth),
                    gridBottom, paint);
        }

        // Overlay squares and circles use a half-size 1.2 times the cross half-size.
        final float boxScale = 1.2f;

        // The hint overlay is drawn only in solve mode 1. With highlightMode 1, 2, 3 or 5 it reads
        // hint, so setHint must have been called first. Any other mode draws no overlay.
        if(solveMode == 1) {
            // With cellWidth 90, markSize is 30, so a cross spans 60 pixels; markSize2 is 36,
            // giving a 72-pixel square or a 36-radius circle.
            float markSize = cellWidth / 3f;
            float markSize2 = markSize * boxScale;
            Math.pow(markSize2 * markSize2 / 2f, 0.5);
            // Every overlay mark uses the accent colour from the app resources; candidate text
            // switches to blue and then back.
            paint.setColor(getContext().getResources().getColor(R.color.colorAccent, null));
            // Modes 1 and 3 link each hint cell to the affected cells in its row or column, mark
            // the hint cell, and then mark every affected cell.
            if (highlightMode == 1 || highlightMode == 3) {
                // Keys are cell indexes that carry candidate sets; cands is the key set, tested to
                // decide between a cross and a candidate box.
                HashMap<Integer, HashSet<String>> candidates = hint.getCandidates();
                Set<Integer> cands = candidates.keySet();
                // Every hint cell is paired with every affected cell, so the hint cell's mark may
                // be drawn once per affected cell.
                for(Integer hintCellIndex : hint.getCells()) {
                    int i = hintCellIndex / 9;
                    int j = hintCellIndex % 9;
                    String currentValue = cells[i][j].getValue();
                    // Only the row and column of idx are needed, so cellIndex always equals idx
                    // here.
                    for (Integer idx : hint.getAffected()) {
                        int I = idx / 9;
                        int J = idx % 9;
                        int cellIndex = I * 9 + J;
                        paint.setAlpha(0xff);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeWidth(density * lineWidth);
                        // Same row: a horizontal line between the two cell centres, shortened by
                        // markSize2 at the hint-cell end so it starts at the edge of that cell's
                        // mark.
                        if (i == I) { //a row - horizontal
                            // A pair is drawn when the affected cell has no candidate entry, or
                            // when the hint cell is still empty ("0").
                            if (!cands.contains(cellIndex) || currentValue.equals("0")) {
                                // sx is the centre of the left cell and ex the centre of the right
                                // one, whichever of the two is the hint cell.
                                float sx = gridLeft + Math.min(j, J) * (lineWidth + cellWidth) + cellWidth / 2;
                                float ex = gridLeft + Math.max(j, J) * (cellWidth + lineWidth) + cellWidth / 2;
                                // If the hint cell is on the left (j < J), the start moves right;
                                // otherwise the end moves left. Either way, only the hint-cell end
                                // is shortened.
                                sx = j < J ? sx + markSize2 : sx;
                                ex = j < J ? ex : ex - markSize2;
                                float rowY = gridTop + i * (lineWidth + cellHeight) + cellHeight / 2;
                                canvas.drawLine(sx, rowY, ex, rowY, paint);
                            }
                        }
                        // Same column: the vertical version of the row case, shortened in the same
                        // way at the hint-cell end.
                        if (j == J) { // a column - vertical line
                            if (!cands.contains(cellIndex) || currentValue.equals("0")) {
                                float sy = gridTop + Math.min(i, I) * (lineWidth + cellHeight) + cellHeight / 2;
                                float ey = gridTop + Math.max(i, I) * (cellHeight + lineWidth) + cellHeight / 2;
                                sy = i < I ? sy + markSize2 : sy;
                                ey = i < I ? ey : ey - markSize2;
                                float colX = gridLeft + j * (lineWidth + cellWidth) + cellWidth / 2;
                                canvas.drawLine(colX, sy, colX, ey, paint);
                            }
                        }

                        // Under the same condition, the hint cell gets a mark: a circle if it
                        // already holds a value, or a square with digits if it is empty.
                        if (!cands.contains(cellIndex) || currentValue.equals("0")) {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(density * lineWidth);
                            float cx = gridLeft + j * (cellWidth + lineWidth) + cellWidth / 2;
                            float cy = gridTop + i * (lineWidth + cellHeight) + cellHeight / 2;
                            // A filled hint cell (value other than "0") gets a circle of radius
                            // markSize2.
                            if (!currentValue.equals("0")) {
                                canvas.drawCircle(cx, cy, markSize2, paint);
                            } else {
                                // An empty hint cell gets a square outline, then digits in blue at
                                // 45 percent of the cell's text size.
                                canvas.drawRect(cx - markSize2, cy - markSize2, cx + markSize2, cy + markSize2, paint);
                                paint.setStyle(Paint.Style.FILL);
                                paint.setStrokeWidth(textStrokeWidth);
                                int oldColor = paint.getColor();
                                float ratio = 0.45f;
                                float tagSize = cells[i][j].getTextSize() * ratio;
                                Typeface typeface = cells[i][j].getTypeface();
                                paint.setColor(0xff303afa);
                                paint.setTextSize(tagSize * density);
                                paint.setTypeface(typeface);
                                paint.setTextAlign(Paint.Align.CENTER);
                                // Without a candidate entry for the hint cell, only the hint's
                                // value is drawn, in its digit slot; otherwise all of that cell's
                                // candidates are drawn.
                                if(!cands.contains(hintCellIndex)){
                                    String hintValue = hint.getValue();
                                    // The same 3x3 slot rule as the board's pencil marks: digit n
                                    // goes to slot n - 1.
                                    Integer index = Integer.valueOf(hintValue) - 1;
                                    canvas.drawText(hintValue, cx + (index % 3 - 1) * tagSize * density, cy + (index / 3 - 1) * tagSize * density + tagSize * density * 1 / 3, paint);
                                }else{
                                    // A copy of the set is made into a list before the candidates
                                    // are drawn.
                                    List<String> cellCandidates = new ArrayList<String>(candidates.get(hintCellIndex));
                                    for(int K = 0; K < cellCandidates.size(); K++) {
                                        String num = cellCandidates.get(K);
                                        Integer index = Integer.valueOf(num) - 1;
                                        canvas.drawText(num, cx + (index % 3 - 1) * tagSize * density, cy + (index / 3 - 1) * tagSize * density + tagSize * density * 1 / 3, paint);
                                    }
                                }
                                paint.setColor(oldColor);
                            }
                        }

                    }
                }

                // affected cells
                for(Integer idx : hint.getAffected()) {
                    // Second pass, over all affected cells: a cross where the cell has no
                    // candidate entry, and a square with its candidates where it has one.
                    int findMeRow = idx / 9;
                    int findMeCol = idx % 9;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(density * lineWidth);
                    float sxFindMe = gridLeft + findMeCol * (cellWidth + lineWidth) + cellWidth / 2;
                    float syFindMe = gridTop + findMeRow * (lineWidth + cellHeight) + cellHeight / 2;
                    // Two diagonals of half-length markSize through the cell centre form the
                    // cross.
                    if(!cands.contains(idx)) {
                        canvas.drawLine(sxFindMe - markSize, syFindMe - markSize, sxFindMe + markSize, syFindMe + markSize, paint);
                        canvas.drawLine(sxFindMe - markSize, syFindMe + markSize, sxFindMe + markSize, syFindMe - markSize, paint);
                    }
                    // highlight candidates
                    if(cands.contains(idx)) {
                        // The same square and blue-digit drawing as for an empty hint cell, using
                        // this cell's own candidate set.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(density * lineWidth);
                        canvas.drawRect(sxFindMe - markSize2, syFindMe - markSize2, sxFindMe + markSize2, syFindMe + markSize2, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeWidth(textStrokeWidth);
                        int oldColor = paint.getColor();
                        float ratio = 0.45f;
                        float tagSize = cells[findMeRow][findMeCol].getTextSize() * ratio;
                        Typeface typeface = cells[findMeRow][findMeCol].getTypeface();
                        paint.setColor(0xff303afa);
                        paint.setTextSize(tagSize * density);
                        paint.setTypeface(typeface);
                        paint.setTextAlign(Paint.Align.CENTER);

                        // candidates.get(idx) is non-null here because idx passed the
                        // cands.contains check above.
                        List<String>  cellCandidates = new ArrayList<String>(candidates.get(idx));
                        for(int k = 0; k < cellCandidates.size(); k++) {
                            String num = cellCandidates.get(k);
                            Integer index = Integer.valueOf(num) - 1;
                            canvas.drawText(num, sxFindMe + (index % 3 - 1) * tagSize * density, syFindMe + (index / 3 - 1) * tagSize * density + tagSize * density * 1 / 3, paint);
                        }
                        paint.setColor(oldColor);
                    }
                }
            }

            // Mode 2 draws all candidate cells, crosses on empty affected cells, and marks for the
            // hint cells, then links hint cells to empty affected cells in the same box, row or
            // column.
            if (highlightMode == 2) {
                HashMap<Integer, HashSet<String>> candidates = hint.getCandidates();
                // Every cell with a candidate entry gets a square and its digits, whether or not
                // it is also a hint or affected cell.
                for(Integer cellIndex : candidates.keySet()) {
                    int find2Row = cellIndex / 9;
                    int find2Col = cellIndex % 9;
                    float sx2 = gridLeft + find2Col * (cellWidth + lineWidth) + cellWidth / 2;
                    float sy2 = gridTop + find2Row * (lineWidth + cellHeight) + cellHeight / 2;
                    // highlight candidates
                    paint.setAlpha(0xff);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density * lineWidth);
                    // Square outline of side 2 * markSize2 around the cell centre.
                    canvas.drawRect(sx2 - markSize2, sy2 - markSize2, sx2 + markSize2, sy2 + markSize2, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(textStrokeWidth);
                    int oldColor = paint.getColor();
                    float ratio = 0.45f;
                    float tagSize = cells[find2Row][find2Col].getTextSize() * ratio;
                    Typeface typeface = cells[find2Row][find2Col].getTypeface();
                    paint.setColor(0xff303afa);
                    paint.setTextSize(tagSize * density);
                    paint.setTypeface(typeface);
                    paint.setTextAlign(Paint.Align.CENTER);
                    List<String> cellCandidates = new ArrayList<String>(candidates.get(cellIndex));
                    for(int k = 0; k < cellCandidates.size(); k++) {
                        String num = cellCandidates.get(k);
                        Integer index = Integer.valueOf(num) - 1;
                        canvas.drawText(num, sx2 + (index % 3 - 1) * tagSize * density, sy2 + (index / 3 - 1) * tagSize * density + tagSize * density * 1 / 3, paint);
                    }
                    paint.setColor(oldColor);
                }

                // Only affected cells still holding "0" are crossed out.
                for (Integer idx : hint.getAffected()) {
                    int I = idx / 9;
                    int J = idx % 9;
                    if (cells[I][J].getValue().equals("0")) {
                        paint.setAlpha(0xff);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(density * lineWidth);
                        float sxFindMe2 = gridLeft + J * (cellWidth + lineWidth) + cellWidth / 2;
                        float syFindMe2 = gridTop + I * (lineWidth + cellHeight) + cellHeight / 2;
                        // The cross is drawn whatever style is set, because drawLine uses the
                        // stroke width and colour but not the fill style.
                        canvas.drawLine(sxFindMe2 - markSize, syFindMe2 - markSize, sxFindMe2 + markSize, syFindMe2 + markSize, paint);
                        canvas.drawLine(sxFindMe2 - markSize, syFindMe2 + markSize, sxFindMe2 + markSize, syFindMe2 - markSize, paint);
                    }
                }

                // An empty hint cell gets a square showing only hint.getValue() in its digit slot;
                // a filled one gets a circle.
                for(Integer idx : hint.getCells()) {
                    int find2Row = idx / 9;
                    int find2Col = idx % 9;
                    if (cells[find2Row][find2Col].getValue().equals("0")) {
                        paint.setAlpha(0xff);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(density * lineWidth);
                        float sxFindMe2 = gridLeft + find2Col * (cellWidth + lineWidth) + cellWidth / 2;
                        float syFindMe2 = gridTop + find2Row * (lineWidth + cellHeight) + cellHeight / 2;
                        canvas.drawRect(sxFindMe2 - markSize2, syFindMe2 - markSize2, sxFindMe2 + markSize2, syFindMe2 + markSize2, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeWidth(textStrokeWidth);
                        int oldColor = paint.getColor();
                        float ratio = 0.45f;
                        float tagSize = cells[find2Row][find2Col].getTextSize() * ratio;
                        Typeface typeface = cells[find2Row][find2Col].getTypeface();
                        paint.setColor(0xff303afa);
                        paint.setTextSize(tagSize * density);
                        paint.setTypeface(typeface);
                        paint.setTextAlign(Paint.Align.CENTER);
                        // hint.getValue() must parse as a digit from 1 to 9 for the slot
                        // arithmetic to place it inside the square.
                        String hintValue = hint.getValue();
                        Integer index = Integer.valueOf(hintValue) - 1;
                        canvas.drawText(hintValue, sxFindMe2 + (index % 3 - 1) * tagSize * density, syFindMe2 + (index / 3 - 1) * tagSize * density + tagSize * density * 1 / 3, paint);
                        paint.setColor(oldColor);
                    } else {
                        paint.setAlpha(0xff);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(density * lineWidth);
                        float sx3 = gridLeft + find2Col * (cellWidth + lineWidth) + cellWidth / 2;
                        float sy3 = gridTop + find2Row * (lineWidth + cellHeight) + cellHeight / 2;
                        // Filled hint cells are circled just as in modes 1, 3 and 5.
                        canvas.drawCircle(sx3, sy3, markSize2, paint);
                    }
                }

                // Links every hint cell to each empty affected cell. A pair in the same box (by
                // getBox()) gets a line in any direction; any other pair gets one only if it
                // shares a row or column.
                for(Integer idx : hint.getCells()) {
                    for (Integer idx1 : hint.getAffected()) {
                        int I = idx / 9;
                        int J = idx % 9;
                        int II = idx1 / 9;
                        int JJ = idx1 % 9;
                        // Filled affected cells get no link.
                        if (cells[II][JJ].getValue().equals("0")) {
                            if (cells[II][JJ].getBox() == cells[I][J].getBox()) {
                                // Both endpoints start at the cell centres; the end stays at the
                                // affected cell's centre.
                                float lineStartX = gridLeft + J * (cellWidth + lineWidth) + cellWidth / 2;
                                float lineEndX = gridLeft + JJ * (cellWidth + lineWidth) + cellWidth / 2;
                                float lineStartY = gridTop + I * (cellHeight + lineWidth) + cellHeight / 2;
                                float lineEndY = gridTop + II * (cellHeight + lineWidth) + cellHeight / 2;
                                // div is the centre-to-centre distance; dx and dy are the unit
                                // direction scaled by markSize2. For hint (0,0) and affected (1,1)
                                // both equal about 0.707 * markSize2.
                                float div = (float) Math.sqrt(Math.pow(Math.abs(lineEndX - lineStartX), 2) + Math.pow(Math.abs(lineEndY - lineStartY), 2));
                                float dx = Math.abs((lineEndX - lineStartX) / div) * markSize2;
                                float dy = Math.abs((lineEndY - lineStartY) / div) * markSize2;
                                // The start is pushed toward the affected cell by (dx, dy), so the
                                // line leaves from the edge of the hint cell's mark.
                                lineStartX = J < JJ ? lineStartX + dx : lineStartX - dx;
                                lineStartY = I < II ? lineStartY + dy : lineStartY - dy;
                                canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
                            } else {
                                // Outside the box, only straight row or column pairs are linked,
                                // using the same min/max and one-end shortening as in mode 1.
                                if (I == II || J == JJ) {
                                    float lineStartX = gridLeft + Math.min(J, JJ) * (lineWidth + cellWidth) + cellWidth / 2;
                                    float lineEndX = gridLeft + Math.max(J, JJ) * (lineWidth + cellWidth) + cellWidth / 2;
                                    float lineStartY = gridTop + Math.min(I, II) * (lineWidth + cellHeight) + cellHeight / 2;
                                    float lineEndY = gridTop + Math.max(I, II) * (lineWidth + cellHeight) + cellHeight / 2;
                                    if (I == II) { //a row - horizontal
                                        // In a row the x start or end moves by markSize2, at
                                        // whichever end the hint cell occupies.
                                        lineStartX = J < JJ ? lineStartX + markSize2 : lineStartX;
                                        lineEndX = J < JJ ? lineEndX : lineEndX - markSize2;
                                    }
                                    if (J == JJ) { // a column - vertical
                                        lineStartY = I < II ? lineStartY + markSize2 : lineStartY;
                                        lineEndY = I < II ? lineEndY : lineEndY - markSize2;
                                    }
                                    canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
                                }
                            }
                        }
                    }
                }
            }

            // Mode 5 only circles filled hint cells and shows candidate squares; it draws no lines
            // and no crosses.
            if (highlightMode == 5) {
                // Empty hint cells get no mark in this mode.
                for (Integer idx : hint.getCells()) {
                    int i2 = idx / 9;
                    int j2 = idx % 9;
                    paint.setAlpha(0xff);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density * lineWidth);
                    if (!cells[i2][j2].getValue().equals("0")) {
                        float sx3 = gridLeft + j2 * (cellWidth + lineWidth) + cellWidth / 2;
                        float sy3 = gridTop + i2 * (lineWidth + cellHeight) + cellHeight / 2;
                        canvas.drawCircle(sx3, sy3, markSize2, paint);
                    }
                }

                // This loop repeats mode 2's candidate-square drawing for every cell with a
                // candidate entry.
                HashMap<Integer, HashSet<String>> candidates = hint.getCandidates();
                for(Integer cellIndex : candidates.keySet()) {
                    int find2Row = cellIndex / 9;
                    int find2Col = cellIndex % 9;
                    float sx2 = gridLeft + find2Col * (cellWidth + lineWidth) + cellWidth / 2;
                    float sy2 = gridTop + find2Row * (lineWidth + cellHeight) + cellHeight / 2;
                    // highlight candidates
                    paint.setAlpha(0xff);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(density * lineWidth);
                    canvas.drawRect(sx2 - markSize2, sy2 - markSize2, sx2 + markSize2, sy2 + markSize2, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setStrokeWidth(textStrokeWidth);
                    int oldColor = paint.getColor();
                    float ratio = 0.45f;
                    float tagSize = cells[find2Row][find2Col].getTextSize() * ratio;
                    Typeface typeface = cells[find2Row][find2Col].getTypeface();
                    paint.setColor(0xff303afa);
                    paint.setTextSize(tagSize * density);
                    paint.setTypeface(typeface);
                    paint.setTextAlign(Paint.Align.CENTER);
                    List<String> cellCandidates = new ArrayList<String>(candidates.get(cellIndex));
                    for(int k = 0; k < cellCandidates.size(); k++) {
                        String num = cellCandidates.get(k);
                        Integer index = Integer.valueOf(num) - 1;
                        canvas.drawText(num, sx2 + (index % 3 - 1) * tagSize * density, sy2 + (index / 3 - 1) * tagSize * density + tagSize * density * 1 / 3, paint);
                    }
                    paint.setColor(oldColor);
                }
            }

        }
    }

    /**
     * Every touch is consumed by returning true, so this view keeps receiving the rest of the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // A press selects the cell under the finger; points outside the grid give -1 and
                // are ignored.
                int idx = cellIndexAt(event.getX(), event.getY());
                // Skipping the cell touched last avoids redoing the selection and redrawing when
                // nothing changed.
                if (idx > -1 && idx != lastTouchedCell)
                {
                    selectCell(idx);
                    lastTouchedCell = idx;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                int idx = cellIndexAt(event.getX(), event.getY());
                if (idx > -1 && idx != lastTouchedCell)
                {
                    selectCell(idx);
                    lastTouchedCell = idx;
                }
            }
            break;

            // Release always selects again, even on the same cell, and records it as both last
            // touched and selected.
            case MotionEvent.ACTION_UP:
            {
                int idx = cellIndexAt(event.getX(), event.getY());
                if (idx > -1)
                {
                    selectCell(idx);
                    lastTouchedCell = idx;
                    selectedCell = idx;
                }
            }
            break;
        }
        // true is returned for every action, including ones not handled above.
        return true;
    }

    /**
     * The change shows at the next selectCell, which reads this flag; the invalidate here only
     * redraws the current backgrounds.
     */
    public void setEnableHighlight(boolean enableHighlight) {
        this.enableHighlight = enableHighlight;
        invalidate();
    }

    /**
     * Toggles the pencil-mark digits drawn in empty cells.
     */
    public void setEnableShowTags(boolean showTags) {
        this.showTags = showTags;
        invalidate();
    }

    /**
     * Setting anything other than 1 hides the hint overlay without clearing hint or highlightMode.
     */
    public void setSolveMode(int solveMode) {
        this.solveMode = solveMode;
        invalidate();
    }

    /**
     * 更新所有方块的值
     * @param values 新的值
     * @param markNew 为true时，之前为空、现在有值的方块用蓝色显示
     */
    public void setBoard(String[][] values, boolean markNew) {
        // values must be 9x9 with no null entries: each is compared with "0" and "?" below.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                SudokuCell cell = cells[i][j];
                // An old value of "0" becomes "" so the length test below can tell a cell that was
                // empty from one that held a digit.
                String oldValue = cell.value.equals("0") ? "" : cell.value;
                // The cell now holds the caller's String directly.
                cell.value = values[i][j];
                // Without markNew, every cell goes back to black normal text before the special
                // cases below.
                if (!markNew) {
                    cell.textColor = Color.BLACK;
                    cell.typeface = SudokuCell.TYPEFACE_NORMAL;
                }
                if (cell.getIndex() % 2 == 0) {
                    cell.backgroundColor = 0xB0DFDFDF;
                } else {
                    cell.backgroundColor = Color.WHITE;
                }
                // Cells set to "0" get no colour change here, so with markNew they keep their
                // previous text colour.
                if (!values[i][j].equals("0")) {
                    // "?" is drawn red whatever markNew is.
                    if (values[i][j].equals("?")) {
                        cell.textColor = Color.RED;
                    } else if (markNew) {
                        // With markNew, a cell that already had a value is drawn black, and a cell
                        // that was empty and now has one is drawn blue: "0" to "7" gives blue, "3"
                        // to "3" gives black.
                        if (oldValue.length() > 0) {
                            cell.textColor = Color.BLACK;
                            cell.typeface = SudokuCell.TYPEFACE_NORMAL;
                        } else {
                            cell.textColor = 0xff303afa;
                            cell.typeface = SudokuCell.TYPEFACE_NORMAL;
                        }
                    }
                }
            }
        }
        // Any selection and hint overlay are cleared, but solveMode and hint are kept.
        selectedCell = -1;
        highlightMode = -1;
        invalidate();
    }

    /**
     * Only the value, text colour and typeface are reset; the background stays as it was until the
     * next selectCell or reset.
     */
    public void clearCell(int index) {
        cells[index/9][index%9].value = "0";
        cells[index/9][index%9].textColor = Color.BLACK;
        cells[index/9][index%9].typeface = SudokuCell.TYPEFACE_NORMAL;
        invalidate();
    }

    /**
     * 重置样式和候选数，保留方块的值
     */
    public void clearCandidates() {
        // Resets the style of all 81 cells and empties their candidate sets, but keeps each value.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                SudokuCell cell = cells[i][j];
                cell.textColor = Color.BLACK;
                cell.typeface = SudokuCell.TYPEFACE_NORMAL;
                // A new empty set per cell, so the tag drawing in onDraw finds no digits.
                cell.candidates = new HashSet<>();
                if (cell.getIndex() % 2 == 0) {
                    cell.backgroundColor = 0xB0DFDFDF;
                } else {
                    cell.backgroundColor = Color.WHITE;
                }
            }
        }
        selectedCell = -1;
        highlightMode = -1;
        invalidate();
    }

    /**
     * Like clearCandidates, but it also empties every value back to "0".
     */
    public void clearBoard() {
        // Same per-cell reset as clearCandidates, plus every value set back to "0".
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                SudokuCell cell = cells[i][j];
                cell.textColor = Color.BLACK;
                cell.typeface = SudokuCell.TYPEFACE_NORMAL;
                // "0" is the empty marker that setBoard and selectCell test for.
                cell.value = "0";
                cell.candidates = new HashSet<>();
                if (cell.getIndex() % 2 == 0) {
                    cell.backgroundColor = 0xB0DFDFDF;
                } else {
                    cell.backgroundColor = Color.WHITE;
                }
            }
        }
        selectedCell = -1;
        highlightMode = -1;
        invalidate();
    }

    /**
     * hint must not be null. Its method becomes highlightMode, and only methods 1, 2, 3 and 5 draw an
     * overlay.
     */
    public void setHint(SolveHint hint) {
        // Setting solveMode here turns the overlay on, so one call is enough to show a hint.
        solveMode = 1;
        this.hint = hint;
        // The hint's method picks which overlay branch onDraw takes.
        highlightMode = hint.method;
        invalidate();
    }

    /**
     * Stores a value the user entered, in blue with normal typeface, unlike the bold used by
     * setGivenValue.
     */
    public void setUserValue(int index, String value) {
        cells[index/9][index%9].value = value;
        cells[index/9][index%9].textColor = 0xff303faf;
        cells[index/9][index%9].typeface = SudokuCell.TYPEFACE_NORMAL;
        invalidate();
    }

    /**
     * Repaints every background from scratch: checkerboard base, orange for the selected cell,
     * then highlights when enableHighlight is on.
     */
    public void selectCell(int index) {
        this.selectedCell = index;
        int row = index / 9;
        int col = index % 9;
        // The selected cell's value picks the highlight: "0" highlights its row, column and box,
        // while a digit highlights other cells holding the same digit.
        String value = cells[row][col].value;
        int boxRow = row / 3;
        int boxCol = col / 3;
        // Every typeface is reset to normal, so bold set by setGivenValue or markUnknownCell does
        // not survive a selection.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                int cellIndex = i * 9 + j;
                SudokuCell cell = cells[i][j];
                cell.typeface = SudokuCell.TYPEFACE_NORMAL;
                if (cell.getIndex() % 2 == 0) {
                    cell.backgroundColor = 0xB0DFDFDF;
                } else {
                    cell.backgroundColor = Color.WHITE;
                }
                // The selected cell is always orange, whether or not enableHighlight is on.
                if (index == cellIndex) {
                    cell.backgroundColor = 0xffff8800;
                } else if (row != i && col != j) {
                    // 同一宫
                    if (i / 3 == boxRow && j / 3 == boxCol && enableHighlight && value.equals("0")) {
                        // Cells in the same 3x3 box but in neither the same row nor the same
                        // column are reached through this branch.
                        cell.backgroundColor = 0xffddeeff;
                    }
                } else if (enableHighlight && value.equals("0")) {
                    // 同一行或同一列
                    cell.backgroundColor = 0xffddeeff;
                }
                // 相同数字
                if (enableHighlight && index != cellIndex && !value.equals("0") && cell.value.equals(cells[row][col].value)) {
                    // Runs after the row, column and box rules, so a matching value overrides
                    // their colour. It needs a non-"0" selected value, so it never clashes with
                    // the empty-cell highlight.
                    cell.backgroundColor = 0xffbbccff;
                }
            }
        }
        invalidate();
    }

    /**
     * Inverts the layout: each row or column spans cellHeight + lineWidth or cellWidth + lineWidth
     * pixels from the grid edge. Values outside 0 to 8 give -1.
     */
    public final int cellIndexAt(float x, float y) {
        // For example, with gridTop 2, cellHeight 100 and lineWidth 1, y = 205 gives (203 / 101) =
        // 2.01, which truncates to row 2.
        int row = (int) ((y - gridTop) / (cellHeight + lineWidth));
        int col = (int) ((x - gridLeft) / (cellWidth + lineWidth));
        // The result is only meaningful after computeGridLayout has set the grid fields.
        if (row >= 0 && row <= 8 && col >= 0 && col <= 8) {
            return row * 9 + col;
        }
        return -1;
    }

    /**
     * Stores the canvas size and derives cell size and grid edges. It is called from onDraw while
     * layoutDirty is true.
     */
    public final void computeGridLayout(int width, int height) {
        this.width = width;
        this.height = height;
        this.lineWidth = 1f;
        // Nine cells share the width left after both paddings and ten one-pixel lines. For
        // example, width 1000 and density 2 give (1000 - 2 - 2 - 10) / 9 ≈ 109.6.
        cellWidth = (this.width - paddingLeft * density - paddingRight * density - lineWidth * 10) / 9;
        cellHeight = (this.height - paddingTop * density - paddingBottom * density - lineWidth * 10) / 9;
        // Padding in dp times density gives the left and top edges in pixels.
        gridLeft = paddingLeft * density;
        gridTop = paddingTop * density;
        // The right and bottom edges stop one pixel inside the padding, so with width 1000 and
        // density 2, gridRight is 997.
        gridRight = this.width - paddingRight * density - 1;
        gridBottom = this.height - paddingBottom * density - 1;
    }
}
