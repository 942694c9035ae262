/*
 * Turns a gray photo into the answer string in stages. recognize finds the puzzle's outer square
 * and orders its corners, or recognizeManualAligned takes the whole image. read warps that square
 * to a 360-pixel grid and thresholds it, and classify names each cell by matching a normalized
 * crop against the templates. threshold and normalize serve both the cells and the templates, so
 * both are binarized and scaled alike. The templates list is state kept between calls; read
 * rebuilds it with release and loadTemplates when it is empty or the font-size setting has
 * changed.
 */
package app.sudoku;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Reads a printed sudoku from a gray (CV_8UC1) photo. The puzzle's outer square is the largest four-cornered
 * contour; it is straightened into 9x9 cells of CELL pixels. A cell with no mark of a digit's height near its
 * middle is empty; a digit is classified by correlation with templates rendered from the device's fonts.
 * The answer is "RESULT:" and the 81 cells row by row, each followed by "," ("0" empty, "?" not classified), or
 * "ERROR_<code>: <message>" when no puzzle is found.
 */
public class SudokuRecognizer {

    /**
     * Side of one straightened cell in pixels. The warped grid is 9 * 40 = 360 pixels square, and
     * each template is drawn on a bitmap of this size.
     */
    public static final int CELL = 40;
    /** Side of a normalized digit. */
    public static final int DIGIT = 24;
    /** Lowest correlation that classifies a digit. */
    public static final double MIN_SCORE = 0.6;

    /** When debug is set, the views that are set get the intermediate images. */
    public ImageView debugImageView, thresholdImageView, contourImageView, warpedImageView, cellImageView;
    /**
     * Used only to read the settings preferences in read.
     */
    public Activity activity;
    public boolean debug;
    /** Nine per typeface, digits 1..9; rendered on first use, once OpenCV is loaded. */
    public List<Mat> templates = new ArrayList<>();
    /**
     * Font-size setting the current templates were rendered for. read compares it with the stored
     * setting to decide whether to render them again.
     */
    public int templateFontSize;

    public SudokuRecognizer(Activity activity) {
        this(activity, false);
    }

    public SudokuRecognizer(Activity activity, boolean debug) {
        this.activity = activity;
        this.debug = debug;
    }

    /**
     * Thresholds the photo so dark lines become white foreground, then keeps the largest convex
     * four-cornered outline. Returns the error string when none is large enough.
     */
    public String recognize(Mat gray) {
        Mat binary = threshold(gray);
        show(thresholdImageView, binary);
        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_EXTERNAL returns only outermost contours, so the cell lines and digits inside the
        // grid are never candidates.
        Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        binary.release();
        // The puzzle covers at least a sixteenth of the photo.
        double bestArea = gray.total() / 16.0;
        // bestArea starts at the floor, so a quadrilateral must beat that floor and every earlier
        // match. For a 1280x720 photo the floor is 921600 / 16 = 57600 square pixels.
        MatOfPoint best = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the perimeter, so a slightly bent or rounded outline still
            // reduces to four vertices.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            MatOfPoint polygon = new MatOfPoint(approx.toArray());
            double area = Imgproc.contourArea(polygon);
            if (polygon.total() == 4 && area > bestArea && Imgproc.isContourConvex(polygon)) {
                best = polygon;
                bestArea = area;
            }
        }
        if (best == null) {
            return "ERROR_NO_GRID: 没有找到数独的外框，请对准后重试";
        }
        if (debug && contourImageView != null) {
            Mat rgba = new Mat();
            Imgproc.cvtColor(gray, rgba, Imgproc.COLOR_GRAY2RGBA);
            Imgproc.polylines(rgba, Collections.singletonList(best), true, new Scalar(0, 255, 0, 255), 3);
            show(contourImageView, rgba);
            rgba.release();
        }
        // Top-left and bottom-right have the smallest and largest x+y, top-right and bottom-left the largest and
        // smallest x-y.
        Point[] corners = new Point[4];
        // Take the points (10,12), (300,8), (305,310) and (5,298). Their sums 22, 308, 615 and 303
        // give top-left (10,12) and bottom-right (305,310). Their differences -2, 292, -5 and -293
        // give top-right (300,8) and bottom-left (5,298).
        for (Point p : best.toArray()) {
            if (corners[0] == null || p.x + p.y < corners[0].x + corners[0].y) corners[0] = p;
            if (corners[1] == null || p.x - p.y > corners[1].x - corners[1].y) corners[1] = p;
            if (corners[2] == null || p.x + p.y > corners[2].x + corners[2].y) corners[2] = p;
            if (corners[3] == null || p.x - p.y < corners[3].x - corners[3].y) corners[3] = p;
        }
        return read(gray, corners);
    }

    /** The whole image is the puzzle, already aligned by hand. */
    public String recognizeManualAligned(Mat gray) {
        // The corners are the outermost pixel coordinates, cols - 1 and rows - 1, listed in the
        // order read expects.
        int right = gray.cols() - 1, bottom = gray.rows() - 1;
        return read(gray, new Point[]{new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom)});
    }

    /** Straightens the square with these corners (top-left, top-right, bottom-right, bottom-left) and reads its cells. */
    public String read(Mat gray, Point[] corners) {
        // "recog.font.size" (0 small, 1 medium, 2 large): how tall the printed digits are in their cells.
        int fontSize = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("recog.font.size", 1);
        // Templates are rendered here on first use, not in the constructor. release frees the old
        // Mats before a new size is rendered.
        if (templates.isEmpty() || fontSize != templateFontSize) {
            release();
            loadTemplates(fontSize);
        }
        int side = 9 * CELL;
        // Maps the four corners onto a square of side 360, so each cell becomes exactly CELL x
        // CELL pixels whatever the photo's perspective.
        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(corners),
                new MatOfPoint2f(new Point(0, 0), new Point(side, 0), new Point(side, side), new Point(0, side)));
        Mat warped = new Mat();
        Imgproc.warpPerspective(gray, warped, transform, new Size(side, side));
        // Thresholded again at the grid's own scale. For a 360-pixel side the block is max(11, 360
        // / 40 = 9) | 1 = 11.
        Mat binary = threshold(warped);
        show(warpedImageView, warped);
        show(cellImageView, binary);
        Mat preview = new Mat();
        Imgproc.cvtColor(warped, preview, Imgproc.COLOR_GRAY2RGBA);

        // Trims 40 / 10 = 4 pixels from each side, giving 32x32 crops that leave out most of the
        // grid lines.
        int margin = CELL / 10;
        StringBuilder result = new StringBuilder("RESULT:");
        for (int i = 0; i < 81; i++) {
            // For i = 23 the cell is row 2, column 5, so it spans rows 80..119 and columns
            // 200..239 before the margin is trimmed.
            int top = i / 9 * CELL, left = i % 9 * CELL;
            String value = classify(binary.submat(top + margin, top + CELL - margin, left + margin, left + CELL - margin));
            result.append(value).append(',');
            if (!value.equals("0")) {
                // Recognized digits are drawn in red near the cell's upper right corner, 26 pixels
                // across and 14 down, so the printed digit stays visible.
                Imgproc.putText(preview, value, new Point(left + CELL * 0.65, top + CELL * 0.35),
                        Imgproc.FONT_HERSHEY_SIMPLEX, 0.4, new Scalar(255, 0, 0, 255), 1);
            }
        }
        show(debugImageView, preview);
        preview.release();
        binary.release();
        warped.release();
        transform.release();
        return result.toString();
    }

    /** "0" for an empty cell, else the digit, or "?" when no template matches well enough. */
    public String classify(Mat cell) {
        // Only outermost contours are taken, so a digit's inner holes, as in 8 or 0, do not count
        // as separate marks.
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(cell, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // The digit is the largest mark that is tall enough and centred in the cell's middle half; bits of grid
        // line lie at the edges.
        Rect digit = null;
        for (MatOfPoint contour : contours) {
            Rect box = Imgproc.boundingRect(contour);
            // The box must be at least 40 * 3 / 10 = 12 pixels tall, and its centre must lie
            // within a quarter of the crop's width and height of the crop's centre. box.x * 2 +
            // box.width is twice the centre, so it is compared with the full size. In a 32-pixel
            // crop, a box at x = 10 with width 12 gives |32 - 32| = 0 and passes. A sliver at x =
            // 0 with width 3 gives 29, which is not under 16.
            if (box.height >= CELL * 3 / 10 && Math.abs(box.x * 2 + box.width - cell.cols()) < cell.cols() / 2
                    && Math.abs(box.y * 2 + box.height - cell.rows()) < cell.rows() / 2
                    && (digit == null || box.area() > digit.area())) {
                digit = box;
            }
        }
        // No qualifying mark means the cell is empty.
        if (digit == null) {
            return "0";
        }
        // The crop and every template are DIGIT x DIGIT, so matchTemplate yields a single 1x1
        // score.
        Mat normalized = normalize(cell.submat(digit));
        Mat score = new Mat();
        String value = "?";
        // best starts at MIN_SCORE, so only a template scoring above 0.6 names the digit. On a tie
        // the earlier template is kept.
        double best = MIN_SCORE;
        for (int i = 0; i < templates.size(); i++) {
            Imgproc.matchTemplate(normalized, templates.get(i), score, Imgproc.TM_CCOEFF_NORMED);
            if (score.get(0, 0)[0] > best) {
                best = score.get(0, 0)[0];
                // Templates come in blocks of nine per typeface. Index 13 is therefore the second
                // typeface's digit 13 % 9 + 1 = 5.
                value = String.valueOf(i % 9 + 1);
            }
        }
        score.release();
        normalized.release();
        return value;
    }

    /** A digit's binary image scaled to DIGIT pixels high, its shape kept, centred in a DIGIT square. */
    public Mat normalize(Mat digit) {
        Mat normalized = Mat.zeros(DIGIT, DIGIT, CvType.CV_8UC1);
        // The width follows the crop's aspect ratio at height 24, clamped to 1..24. A 10x20 crop
        // becomes 12 wide and starts at column 6. A crop wider than it is tall is squeezed to the
        // full 24.
        int width = Math.max(1, Math.min(DIGIT, digit.cols() * DIGIT / digit.rows()));
        int left = (DIGIT - width) / 2;
        // Resizing into the colRange view writes straight into the centred columns of normalized,
        // and the zero columns on either side stay black.
        Imgproc.resize(digit, normalized.colRange(left, left + width), new Size(width, DIGIT), 0, 0, Imgproc.INTER_AREA);
        // Cells and templates both pass through here, so they get the same blur before
        // correlation.
        Imgproc.GaussianBlur(normalized, normalized, new Size(5, 5), 0);
        return normalized;
    }

    /**
     * The result is inverted, so dark ink becomes 255, the foreground that findContours and
     * boundingRect work on. The block is a fortieth of the shorter side, at least 11, and made odd
     * by | 1, as adaptiveThreshold requires. A 1080x1920 image gives 1080 / 40 = 27.
     */
    public Mat threshold(Mat gray) {
        Mat binary = new Mat();
        Imgproc.GaussianBlur(gray, binary, new Size(5, 5), 0);
        int block = Math.max(11, Math.min(gray.cols(), gray.rows()) / 40) | 1;
        Imgproc.adaptiveThreshold(binary, binary, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, block, 10);
        return binary;
    }

    /**
     * Renders the digits 1-9 in the device's regular, bold, serif and monospace fonts, at the printed size of
     * fontSize (1/2, 2/3 or 5/6 of a cell), and thresholds them as the cells are.
     */
    public void loadTemplates(int fontSize) {
        // Recorded first, so read can later tell which size these templates match.
        templateFontSize = fontSize;
        Bitmap bitmap = Bitmap.createBitmap(CELL, CELL, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // fontSize 0, 1 and 2 give text 20, 26.67 and 33.33 pixels high.
        paint.setTextSize(CELL * (3 + fontSize) / 6f);
        paint.setTextAlign(Paint.Align.CENTER);
        Mat rgba = new Mat(), gray = new Mat();
        for (Typeface typeface : new Typeface[]{Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE}) {
            paint.setTypeface(typeface);
            for (int d = 1; d <= 9; d++) {
                canvas.drawColor(Color.WHITE);
                // The digit is centred horizontally with its baseline 32 pixels down, which keeps
                // it inside the 40-pixel bitmap.
                canvas.drawText(String.valueOf(d), CELL / 2f, CELL * 0.8f, paint);
                Utils.bitmapToMat(bitmap, rgba);
                Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
                Mat binary = threshold(gray);
                // boundingRect of the binary image crops to the drawn digit's extent, just as
                // classify crops a cell to the digit's box before normalize.
                templates.add(normalize(binary.submat(Imgproc.boundingRect(binary))));
                binary.release();
            }
        }
        rgba.release();
        gray.release();
        bitmap.recycle();
    }

    /**
     * Creates a new bitmap on each call. mat is an 8-bit gray or RGBA image, as it is at every
     * call in this class.
     */
    public void show(ImageView view, Mat mat) {
        if (!debug || view == null) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        view.setImageBitmap(bitmap);
    }

    /**
     * Frees every template's native memory and empties the list, so the next read renders them
     * again.
     */
    public void release() {
        for (Mat template : templates) {
            template.release();
        }
        templates.clear();
    }
}
