/*
 * Tests the puzzle recognizer on images drawn with Android graphics in Robolectric's native
 * graphics mode, which renders real pixels. The images are a straight printout, a photo-like scene
 * turned by 8 degrees with a gradient, a stroke and a disc, and the same scene with no grid. Each
 * image becomes a single-channel OpenCV Mat before recognize. The answer is compared as a string:
 * either the RESULT line with 81 digits, each followed by a comma, or a text starting with ERROR_.
 */
package app.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.util.BitmapScaler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SudokuRecognizerTest {

    /** The printed puzzle, row by row, 0 = empty. */
    public static final String PUZZLE =
            "530070000600195000098000060800060003400803001700020006060000280000419005000080079";

    public static String expected() {
        // Appends a comma to every character, e.g. "530" → "5,3,0,", so the string ends with a
        // comma after the 81st digit.
        return "RESULT:" + PUZZLE.replaceAll("(.)", "$1,");
    }

    /** Prints the puzzle with its top-left corner at (x, y): thin and thick grid lines and digits, side pixels wide. */
    public static void print(Canvas canvas, float x, float y, int side) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        float cell = side / 9f;
        // Digits are 70% of a cell high. With centred alignment and the baseline at 0.75 of the
        // cell's height, each digit sits near the middle of its cell.
        paint.setTextSize(cell * 0.7f);
        for (int i = 0; i <= 9; i++) {
            // Every third line is 4 pixels thick: the box borders and the outer edges at i = 0 and
            // 9. The other lines are 1.5 pixels.
            paint.setStrokeWidth(i % 3 == 0 ? 4 : 1.5f);
            canvas.drawLine(x, y + i * cell, x + side, y + i * cell, paint);
            canvas.drawLine(x + i * cell, y, x + i * cell, y + side, paint);
        }
        for (int i = 0; i < 81; i++) {
            if (PUZZLE.charAt(i) != '0') {
                // Cell i lies in row i / 9 and column i % 9, e.g. i = 10 is row 1, column 1, so
                // its centre is at x + 1.5 * cell.
                canvas.drawText(PUZZLE.substring(i, i + 1), x + (i % 9 + 0.5f) * cell, y + (i / 9 + 0.75f) * cell, paint);
            }
        }
    }

    /** The puzzle on a white page with a margin of 10 pixels. */
    public static Bitmap printed(int side) {
        Bitmap page = Bitmap.createBitmap(side + 20, side + 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        // The page is side + 20 pixels wide and high, so drawing at (10, 10) leaves a 10-pixel
        // white margin on every side.
        print(canvas, 10, 10, side);
        return page;
    }

    /** A photo of the puzzle turned by degrees, on unevenly lit paper with a pen stroke and a coin beside it. */
    public static Bitmap photo(int width, int height, int side, float degrees) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, width, height, 0xfff4f0e6, 0xffa8a090, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff303040);
        paint.setStrokeWidth(8);
        canvas.drawLine(20, height - 40, width / 2f, height - 90, paint);
        canvas.drawCircle(width - 60, 60, 30, paint);
        // Only the grid and digits are turned, about the photo's centre, so the stroke and the
        // disc stay where they are. print then centres the puzzle, e.g. at ((800-500)/2,
        // (1000-500)/2) = (150, 250).
        canvas.rotate(degrees, width / 2f, height / 2f);
        print(canvas, (width - side) / 2f, (height - side) / 2f, side);
        return photo;
    }

    public static Mat gray(Bitmap bitmap) {
        Mat rgba = new Mat(), gray = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        return gray;
    }

    static SudokuRecognizer recognizer() {
        BitmapScaler.initOpenCv();
        // OpenCV is loaded first so Mat works, and the recognizer gets a real Activity built by
        // Robolectric as its context.
        return new SudokuRecognizer(Robolectric.buildActivity(Activity.class).create().get());
    }

    @Test
    public void readsAllCellsOfAStraightAndATurnedPuzzle() {
        SudokuRecognizer recognizer = recognizer();
        assertEquals(expected(), recognizer.recognize(gray(printed(450))));
        assertEquals(expected(), recognizer.recognize(gray(photo(800, 1000, 500, 8))));
    }

    @Test
    public void imageWithoutAGridIsAnError() {
        // Side 0 makes every grid line zero in length and the digits size 0, so the image holds
        // only the gradient, the stroke and the disc.
        assertTrue(recognizer().recognize(gray(photo(600, 600, 0, 0))).startsWith("ERROR_"));
    }
}
