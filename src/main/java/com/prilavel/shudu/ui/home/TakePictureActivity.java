/*
 * Shows a camera preview sized to the screen height, takes a photo and, after a fixed delay, shows
 * it in an overlay view of the same size. The return button scales the photo to that overlay,
 * crops the overlay's framing rect, converts the crop to grey and passes it to SudokuRecognizer,
 * then finishes with the text in the result bundle. In "DEBUG" mode the crop is saved as a JPEG
 * and its path is returned instead. resultSent couples onClick with onBackPressed: once a real
 * result is set, back does not overwrite it with the "no" bundle.
 */
package com.prilavel.shudu.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.sudoku.SudokuRecognizer;
import app.sudoku.util.DisplayUtils;

import app.util.BitmapScaler;

import com.prilavel.shudu.R;
import com.prilavel.shudu.camera.CameraView;
import com.prilavel.shudu.camera.ViewfinderView;

import org.opencv.android.BaseLoaderCallback;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class TakePictureActivity extends AppCompatActivity implements View.OnClickListener {

    public CameraView cameraView;
    public ViewfinderView viewfinderView;
    public Button shutterButton;
    public Button returnButton;
    public ImageButton retakeButton;
    public SudokuRecognizer recognizer;

    /**
     * Sent back as "type"; the shutter sets it to 0.
     */
    public int cameraType = 0;
    /**
     * True once a result bundle has been set, so onBackPressed keeps it; retake clears it.
     */
    public boolean resultSent = false;
    /**
     * Taken from the intent's "call_from" extra; "DEBUG" makes return save the crop instead of
     * recognising it.
     */
    public String callFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_take_picture);

        int requestedType = getIntent().getIntExtra("type", CameraView.DEFAULT_TYPE);
        this.callFrom = getIntent().getStringExtra("call_from");
        this.cameraView = findViewById(R.id.cameraView);
        this.cameraView.setCameraType(requestedType);
        ViewGroup.LayoutParams cameraLayoutParams = this.cameraView.getLayoutParams();
        Point cameraSize = cameraView.getCameraSize();
        Point screenSize = DisplayUtils.getScreenSize(this);

        Log.d("TakePictureActivity", String.valueOf(screenSize.x) + "," + String.valueOf(screenSize.y));
        Log.d("TakePictureActivity", String.valueOf(cameraSize.x) + "," + String.valueOf(cameraSize.y));

        // The preview fills the screen height with the camera size's axes swapped for the ratio,
        // e.g. height 2340 and camera size 1920×1080 give width 2340*1080/1920 = 1316 after
        // integer division.
        cameraLayoutParams.height = screenSize.y;
        cameraLayoutParams.width = cameraLayoutParams.height * cameraSize.y / cameraSize.x;
        this.cameraView.setLayoutParams(cameraLayoutParams);

        this.viewfinderView = findViewById(R.id.pictureView);
        ViewGroup.LayoutParams pictureLayoutParams = this.viewfinderView.getLayoutParams();
        // The overlay gets exactly the camera view's size so its framing rect lines up with the
        // preview.
        pictureLayoutParams.width = cameraLayoutParams.width;
        pictureLayoutParams.height = cameraLayoutParams.height;
        this.viewfinderView.setLayoutParams(pictureLayoutParams);

        this.shutterButton = findViewById(R.id.btnShutter);
        this.shutterButton.setOnClickListener(this);
        this.returnButton = findViewById(R.id.btnReturnPic);
        this.returnButton.setOnClickListener(this);
        returnButton.setVisibility(View.INVISIBLE);
        this.retakeButton = findViewById(R.id.btnAgain);
        this.retakeButton.setOnClickListener(this);
        this.retakeButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.btnCancelTP).setOnClickListener(this);

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tap-to-focus works only while the preview is live (shutter visible) and the
                // camera's focus mode is 1.
                if (shutterButton.getVisibility() == View.VISIBLE && cameraView.getFocusMode() == 1) {
                    cameraView.autoFocus();
                    viewfinderView.showFocus();
                }
            }
        });

        this.recognizer = new SudokuRecognizer(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.recognizer.release();
    }

    @Override
    public void onBackPressed() {
        // Without a prior result the caller still gets RESULT_OK, but with "is_image" and
        // "is_result" both "no".
        if (!resultSent) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("is_image", "no");
            bundle.putString("is_result", "no");
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnShutter) {
            cameraType = 0;

            shutterButton.setVisibility(View.INVISIBLE);
            // The photo path is read after a fixed 1000 ms delay; return and retake appear then
            // whether or not a path was found.
            cameraView.takePicture();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String filePath = cameraView.getPhotoPath();
                    if (filePath != null) {
                        Log.d("TAG", filePath);
                    } else {
                        Log.d("TAG", "NULL");
                    }
                    returnButton.setVisibility(View.VISIBLE);
                    retakeButton.setVisibility(View.VISIBLE);
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, null);
                    viewfinderView.setPicture(bitmap);
                }
            }, 1000);
        } else if (view.getId() == R.id.btnReturnPic) {
            String filePath = cameraView.getPhotoPath();
            Rect rect = viewfinderView.getFramingRect();
            int newWidth = viewfinderView.getMeasuredWidth();
            int newHeight = viewfinderView.getMeasuredHeight();
            Bitmap fullImage = BitmapFactory.decodeFile(filePath, null);
            // The camera may not have written the photo yet; a later press reads it.
            if (fullImage == null) return;
            // The photo is scaled to the overlay's measured size, ignoring its own aspect ratio,
            // so framing-rect coordinates index the resized image directly. Here the crop width is
            // right - left, so left 100 and right 900 give 800 pixels.
            Bitmap resizedBitmap = BitmapScaler.scale(fullImage, newWidth, newHeight);
            Bitmap regionBitmap = Bitmap.createBitmap(
                    resizedBitmap, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
            Log.d("TakePictureActivity", String.valueOf(regionBitmap.getWidth()) + "," + String.valueOf(regionBitmap.getHeight()));

            boolean error = false;
            String path = null;
            String result = "";

            // In normal mode the crop is converted to grey and recognised.
            if (!callFrom.equals("DEBUG")) {
                Mat regionMat = new Mat(regionBitmap.getHeight(), regionBitmap.getHeight(), CvType.CV_8UC4);
                Utils.bitmapToMat(regionBitmap, regionMat);
                Mat gray = new Mat(newHeight, newWidth, CvType.CV_8UC1);
                // color conversion code 11: RGBA to gray
                Imgproc.cvtColor(regionMat, gray, Imgproc.COLOR_RGBA2GRAY, 0);

                long startTime = System.currentTimeMillis();
                result = recognizer.recognize(gray);
                gray.release();
                regionMat.release();
                long endTime = System.currentTimeMillis();

                // Any text without "RESULT" counts as failure: a text containing "ERROR_" is cut
                // after its first ": " and the message is toasted. error then keeps the activity
                // open, so the user can retake or press return again.
                if (!result.contains("RESULT")) {
                    if (result.contains("ERROR_")) {
                        int colonCharIndex = result.indexOf(": ");
                        String errCode = result.substring(0, colonCharIndex);
                        result = result.substring(colonCharIndex + 2);
                    }
                    error = true;
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                }
            } else {
                // #Debug start ----------------------------------------
                String cropPicName = "sudoku_crop_bitmap";

                // Debug mode writes the crop as a JPEG at quality 80 under BitmapScaler's image
                // directory with a fixed file name, and returns an empty result.
                path = String.format(
                        "%s%s.%s", BitmapScaler.getImageDir(TakePictureActivity.this), cropPicName, "jpg");
                BitmapScaler.saveBitmap(path, regionBitmap, "jpg", 80);
                result = "";
                // #Debug end ------------------------------------------
            }

            // The crop is already in the Mat or the file by now, so all three bitmaps are
            // recycled.
            regionBitmap.recycle();
            resizedBitmap.recycle();
            fullImage.recycle();

            // On success the bundle carries type, is_image (with a path only in debug mode),
            // is_result and result. resultSent is set before onBackPressed so that call keeps this
            // result and finishes.
            if (!error) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("type", cameraType);
                if (path == null) {
                    bundle.putString("is_image", "no");
                } else {
                    bundle.putString("is_image", "yes");
                    bundle.putString("path", path);
                }
                bundle.putString("is_result", "yes");
                bundle.putString("result", result);

                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                resultSent = true;
                onBackPressed();
            }
        } else if (view.getId() == R.id.btnAgain) {
            // Retake clears resultSent, restores the preview buttons, drops the shown picture and
            // restarts the camera preview.
            resultSent = false;

            retakeButton.setVisibility(View.INVISIBLE);
            shutterButton.setVisibility(View.VISIBLE);
            returnButton.setVisibility(View.INVISIBLE);
            viewfinderView.setPicture(null);
            cameraView.restartPreview();
        } else if (view.getId() == R.id.btnCancelTP) {
            // Cancel goes through onBackPressed, so the caller receives the "no" bundle.
            onBackPressed();
        }
    }

    /**
     * The callback only logs for status 0; onResume calls it directly.
     */
    public BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case 0:
                    Log.i("TakePictureActivity", "OpenCV loaded successfully");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // OpenCV is initialised on every resume because the return button builds Mats with it; a
        // failure is only logged.
        if (!BitmapScaler.initOpenCv()) {
            Log.d("TakePictureActivity", "OpenCV library not found!");
        } else {
            Log.d("TakePictureActivity", "OpenCV library found inside package. Using it!");
            openCvLoaderCallback.onManagerConnected(0);
        }
    }
}
