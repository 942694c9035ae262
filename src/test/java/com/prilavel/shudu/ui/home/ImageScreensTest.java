/*
 * Drives the camera capture screen, the debug photograph screen and the image recognition screen
 * under Robolectric, checking that each one turns a generated puzzle photo into the expected
 * recognition result. The PhotoCamera shadow and takePicture share the static jpeg. takePicture
 * encodes a photo sized to the measured viewfinder and stores it, then presses the shutter, so the
 * shadowed camera hands exactly those bytes to the screen. The image screen tests save generated
 * bitmaps to the app's image folder with saved and open them through an intent's data URI. They
 * move the alignment corners with drag, which also draws the view through draw.
 */
package com.prilavel.shudu.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import app.sudoku.SudokuRecognizerTest;
import app.util.BitmapScaler;
import com.prilavel.shudu.R;
import com.prilavel.shudu.camera.CameraView;
import com.prilavel.shudu.ui.SudokuImageView;

/**
 * Native graphics mode makes Bitmap pixels, JPEG and PNG coding and Canvas drawing real, which
 * recognition of a generated photo needs. The fixed 360x640 dp xhdpi screen keeps view sizes, and
 * so the scales used below, the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ImageScreensTest.PhotoCamera.class)
public class ImageScreensTest {

    /**
     * Photo bytes shared between takePicture, which writes them before pressing the shutter, and
     * PhotoCamera, which delivers them. If that order were reversed, the bytes of an earlier call,
     * or null, would be delivered.
     */
    static byte[] jpeg;

    /** ShadowCamera hands over an empty picture; this one hands over the test's photo. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Calls only the JPEG callback, synchronously, with the stored bytes and no Camera
            // object; the shutter and raw callbacks are never called.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    static final String EXPECTED = SudokuRecognizerTest.expected();

    /**
     * Runs every task already due on the paused main looper, such as those posted during setup;
     * tasks posted with a delay stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a photo of the puzzle in the framing square, on a sensor turned by 90 degrees, and returns the result. */
    public static Intent takePicture(Intent intent) {
        // Camera 0 gets a sensor orientation of 90. The photo below is turned by -90 to match, so
        // a screen that turns pictures by the sensor orientation gets the puzzle upright again.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        TakePictureActivity activity = Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
        // Lets layout and posted setup finish, so the viewfinder has measured sizes and a framing
        // rect before they are read.
        idle();
        int width = activity.viewfinderView.getMeasuredWidth(), height = activity.viewfinderView.getMeasuredHeight();
        // The puzzle side is three quarters of the framing rect's width; for example, a 600-pixel
        // framing width gives a 450-pixel puzzle in a photo of the viewfinder's size.
        Bitmap photo = SudokuRecognizerTest.photo(width, height, activity.viewfinderView.getFramingRect().width() * 3 / 4, 6);
        Matrix matrix = new Matrix();
        // Rotating a width x height photo by -90 gives a height x width JPEG, as a sensor turned
        // by 90 degrees would deliver.
        matrix.postRotate(-90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true).compress(Bitmap.CompressFormat.JPEG, 95, out);
        // This must be stored before the shutter click, since PhotoCamera reads it during that
        // click.
        jpeg = out.toByteArray();

        activity.shutterButton.performClick();
        // Advances the clock by a second, so tasks posted with a delay, not only those due now,
        // run before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The return button must finish the screen; getResultIntent gives what the screen passed
        // to setResult, or null if it set nothing.
        activity.returnButton.performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void cameraScreenReturnsTheRecognizedPuzzle() {
        // With call_from HomeFragment, the screen is expected to answer with is_result set to yes
        // and the recognized text in result.
        Intent result = takePicture(new Intent(RuntimeEnvironment.getApplication(), TakePictureActivity.class)
                .putExtra("type", CameraView.DEFAULT_TYPE).putExtra("call_from", "HomeFragment"));
        assertEquals("yes", result.getStringExtra("is_result"));
        assertEquals(EXPECTED, result.getStringExtra("result"));
    }

    @Test
    public void debugScreenSavesTheCropAndShowsTheDigitLine() {
        // btnCatch must start the capture screen for a result, marked with call_from DEBUG. That
        // same intent is reused below, so the capture runs with exactly the extras the debug
        // screen sent.
        PhotographActivity activity = Robolectric.buildActivity(PhotographActivity.class).setup().get();
        activity.findViewById(R.id.btnCatch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("DEBUG", request.intent.getStringExtra("call_from"));
        // a capture screen that ends without a result hands back no data
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        // The debug capture returns the path of a saved file rather than recognized text, and that
        // file must exist before it is handed back.
        Intent result = takePicture(request.intent);
        assertTrue(new File(result.getStringExtra("path")).isFile());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Runs what the result handler posted, before solving is tried.
        idle();
        activity.findViewById(R.id.btnTrySolve).performClick();
        // The digit line is EXPECTED with every "0," removed. For example, a result beginning
        // "5,3,0,0,7" would give a line beginning "5,3,7".
        assertEquals(EXPECTED.replace("0,", ""), activity.digitsText.getText().toString());
    }

    @Test
    public void imageScreenWithAFileThatIsNoImageStaysOpen() throws Exception {
        // A text file in the image folder gives the screen a readable path whose bytes do not
        // decode as an image.
        File file = new File(BitmapScaler.getImageDir(RuntimeEnvironment.getApplication()) + "notes.txt");
        Files.write(file.toPath(), "no image".getBytes());
        SudokuImageActivity activity = Robolectric.buildActivity(SudokuImageActivity.class,
                new Intent().putExtra("call_from", "HomeFragment").setData(Uri.fromFile(file))).setup().get();
        idle();
        SudokuImageView view = activity.sudokuImageView;
        // Drawing, recognizing and dragging all run with no image loaded. The test passes only if
        // none of them throws or closes the screen.
        draw(view);
        activity.recognizeButton.performClick();
        drag(view, 10, 10, 50, 50);
        assertFalse(activity.isFinishing());
    }

    /**
     * Writes the bitmap as PNG at quality 100 into the app's image folder and returns its file
     * URI, so screens open it as they would a picked image.
     */
    static Uri saved(Bitmap bitmap, String name) {
        String path = BitmapScaler.getImageDir(RuntimeEnvironment.getApplication()) + name;
        BitmapScaler.saveBitmap(path, bitmap, "png", 100);
        return Uri.fromFile(new File(path));
    }

    public static void draw(View view) {
        // Draws into an off-screen bitmap of the view's size, so onDraw runs as it would on
        // screen. The view must already be laid out, since a zero width or height makes
        // createBitmap throw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Drags from (x, y) to (toX, toY), drawing (with the magnifier) while the finger is down. */
    static void drag(View view, float x, float y, float toX, float toY) {
        // All three events carry time 0, and the single move jumps straight to the target.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        // Drawing between move and up renders the view in its finger-down state.
        draw(view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void imageScreenRecognizesTheAlignedRegionAndThePickedImage() {
        // Home hands over a picked image: the puzzle, 500 pixels wide, straight at (110, 230) of 720x960.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SudokuImageActivity.class)
                .putExtra("call_from", "HomeFragment").setData(saved(SudokuRecognizerTest.photo(720, 960, 500, 0), "straight.png"));
        // The controller is kept so this activity can be paused, stopped and destroyed later.
        ActivityController<SudokuImageActivity> controller = Robolectric.buildActivity(SudokuImageActivity.class, intent).setup();
        SudokuImageActivity activity = controller.get();
        idle();
        SudokuImageView view = activity.sudokuImageView;
        draw(view);
        // Maps image pixels to view pixels by width alone. The same factor is applied to y, so the
        // drags assume the image is drawn at that scale from the view's top-left corner.
        float scale = view.getWidth() / 720f;
        // Turning manual alignment on makes the corners draggable, and the tip button must then
        // show a dialog.
        activity.manualAlignCheckBox.performClick();
        activity.manualAlignTipButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Corner 0 goes to the puzzle's top-left (110, 230) and corner 3 to its bottom-right: 110
        // + 500 = 610 and 230 + 500 = 730.
        drag(view, view.corners[0].x, view.corners[0].y, 110 * scale, 230 * scale);
        drag(view, view.corners[3].x, view.corners[3].y, 610 * scale, 730 * scale);
        activity.recognizeButton.performClick();
        assertEquals(EXPECTED, activity.recognizedResult);

        // Again, without alignment, on a turned photo from the picker; Confirm returns its result.
        activity.againButton.performClick();
        // A second click turns manual alignment off, so the turned photo is recognized without
        // placed corners.
        activity.manualAlignCheckBox.performClick();
        // The open button must start a picker activity, whose result carries the turned photo as
        // its data.
        activity.openButton.performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(saved(SudokuRecognizerTest.photo(720, 960, 500, -7), "turned.png")));
        // Redraws so the newly picked image is shown before recognition.
        draw(view);
        activity.recognizeButton.performClick();
        // After a successful recognition, the confirm button must be visible, and clicking it sets
        // the result intent.
        assertEquals(View.VISIBLE, activity.confirmButton.getVisibility());
        activity.confirmButton.performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("yes", result.getStringExtra("is_result"));
        assertEquals(EXPECTED, result.getStringExtra("result"));

        // The corners saved on leaving lie outside a landscape picture: its frame starts from the default square.
        controller.pause().stop().destroy();
        // This setData changes the first test intent itself, giving it a 1600x1200 photo whose
        // 900-pixel puzzle is centred with its top-left at (350, 150): (1600 - 900) / 2 = 350 and
        // (1200 - 900) / 2 = 150.
        activity = Robolectric.buildActivity(SudokuImageActivity.class,
                intent.setData(saved(SudokuRecognizerTest.photo(1600, 1200, 900, 0), "landscape.png"))).setup().get();
        idle();
        view = activity.sudokuImageView;
        draw(view);
        // The scale is recomputed for the 1600-pixel width of this picture.
        scale = view.getWidth() / 1600f;
        activity.manualAlignCheckBox.performClick();
        // The bottom-right corner is 350 + 900 = 1250 by 150 + 900 = 1050.
        drag(view, view.corners[0].x, view.corners[0].y, 350 * scale, 150 * scale);
        drag(view, view.corners[3].x, view.corners[3].y, 1250 * scale, 1050 * scale);
        activity.recognizeButton.performClick();
        assertEquals(EXPECTED, activity.recognizedResult);
    }
}
