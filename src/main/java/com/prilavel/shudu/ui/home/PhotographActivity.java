/*
 * Lets the user photograph a Sudoku grid with the back camera and read its digits with OpenCV,
 * showing the recognizer's intermediate stages in extra image views. onCreate wires the views and
 * the recognizer, and onResume loads OpenCV. The capture button opens TakePictureActivity, and
 * onActivityResult loads the returned photo into the source view. The solve button then reads that
 * view's drawing cache, converts it to grayscale, recognizes it and shows the digits. The source
 * view's drawing cache is the state these steps share: a photo reaches the recognizer only through
 * it.
 */
package com.prilavel.shudu.ui.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.sudoku.SudokuRecognizer;

import app.util.throttle.ActionThrottle;

import app.util.BitmapScaler;

import com.prilavel.shudu.R;
import com.prilavel.shudu.camera.CameraView;

import org.opencv.android.BaseLoaderCallback;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class PhotographActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PhotographActivity";

    public ImageView sourceImageView;
    public ImageView debugImageView;
    public ImageView thresholdImageView;
    public ImageView contourImageView;
    public ImageView warpedImageView;
    public ImageView cellImageView;
    public TextView digitsText;

    public SudokuRecognizer recognizer;
    /**
     * Only status 0 does anything, and it only logs. onResume calls this directly after OpenCV
     * loads, so no manager drives it.
     */
    public BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(PhotographActivity.this) {

        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case 0:
                    Log.i(TAG, "OpenCV loaded successfully");
                    break;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode);
        // A capture screen that ended without setting a result hands back no data.
        if (data == null) return;

        Bundle bundle = data.getExtras();
        String is_image = bundle.getString("is_image");
        // A missing or non-"yes" flag clears the source image instead of loading one.
        if (!TextUtils.isEmpty(is_image) && is_image.equals("yes")) {
            int type = bundle.getInt("type");
            Log.d(TAG, "type=" + type);
            // Only type 0 loads a file. Any other type leaves the source view as it was, but the
            // stage views below are still cleared.
            if (type == 0)
            {
                sourceImageView.setVisibility(View.VISIBLE);
                String path = bundle.getString("path");
                Bitmap bmp;
                bmp = BitmapFactory.decodeFile(path, null);

                Log.d(TAG, "fillBitmap width=" + bmp.getWidth() + ",height=" + bmp.getHeight());
                Log.d(TAG, "iv_photo.getMeasuredHeight:" + String.valueOf(sourceImageView.getMeasuredHeight()));
                Log.d(TAG, "iv_photo.getMeasuredWidth:" + String.valueOf(sourceImageView.getMeasuredWidth()));
                if (bmp.getHeight() != sourceImageView.getMeasuredHeight()) {
                    ViewGroup.LayoutParams ll = sourceImageView.getLayoutParams();
                    ll.width = sourceImageView.getMeasuredWidth();
                    // Keeps the photo's aspect ratio at the view's width, multiplying before
                    // dividing to keep precision. For example, a 1080-wide view and a 3000x4000
                    // bitmap give 1080*4000/3000 = 1440.
                    ll.height = sourceImageView.getMeasuredWidth() * bmp.getHeight() / bmp.getWidth();
                    sourceImageView.setLayoutParams(ll);
                }
                // Turning the cache off discards the old snapshot, so the solve button's
                // getDrawingCache rebuilds it from the new bitmap.
                sourceImageView.setDrawingCacheEnabled(false);
                sourceImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                sourceImageView.setImageBitmap(bmp);
                sourceImageView.setDrawingCacheEnabled(true);

            }

        } else {
            sourceImageView.setDrawingCacheEnabled(false);
            sourceImageView.setImageBitmap(null);
            sourceImageView.setDrawingCacheEnabled(true);
        }
        // Stage images from the previous recognition are cleared on every result, so they never
        // pair with a different photo.
        thresholdImageView.setImageBitmap(null);
        contourImageView.setImageBitmap(null);
        warpedImageView.setImageBitmap(null);
        cellImageView.setImageBitmap(null);
        debugImageView.setImageBitmap(null);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view id within the 2000 interval are ignored.
        if (ActionThrottle.isThrottled(v.getId(), 2000)) {
            return;  // Throttled.
        }
        if (v.getId() == R.id.btnCatch) {
            digitsText.setText("");

            Camera mCamera = null;
            // Camera.open throws when no camera is usable, which here becomes null and leads to
            // the toast.
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                mCamera = null;
            }

            if (null != mCamera) {
                // Only probes availability, releasing the camera at once so the capture screen can
                // open it itself.
                mCamera.release();

                Intent intent = new Intent(PhotographActivity.this, TakePictureActivity.class);
                intent.putExtra("type", CameraView.BACK_CAMERA);
                intent.putExtra("call_from", "DEBUG");
                // onActivityResult does not check this request code.
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(PhotographActivity.this, "当前设备不支持后置摄像头", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.btnTrySolve) {
            digitsText.setText("");
            // Recognition runs on what the view draws, at view scale, not on the original file.
            Bitmap bitmap = sourceImageView.getDrawingCache();

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Holds the single-channel grayscale result that is passed to the recognizer.
            Mat bgrMat = new Mat(height, width, CvType.CV_8UC1);
            Mat rgbMat = new Mat(height, width, CvType.CV_8UC4);
            // bitmapToMat fills a four-channel RGBA matrix, which is why the RGBA-to-gray
            // conversion follows.
            Utils.bitmapToMat(bitmap, rgbMat);
            // Color conversion code 11: RGBA to grayscale
            Imgproc.cvtColor(rgbMat, bgrMat, Imgproc.COLOR_RGBA2GRAY, 0);

            long startDetectTime = System.currentTimeMillis();
            String digits = recognizer.recognize(bgrMat);
            long endDetectTime = System.currentTimeMillis();

            // Shows the recognize call's duration in milliseconds.
            Toast.makeText(sourceImageView.getContext(), "Elapsed time: " + (endDetectTime - startDetectTime), Toast.LENGTH_SHORT).show();
            // Removes every "0," substring, so "5,0,3" is shown as "5,3".
            digitsText.setText(digits.replace("0,", ""));
            // Mats hold native memory, so they are freed right after use.
            bgrMat.release();
            rgbMat.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window myWindow = this.getWindow();
        myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photograph);

        sourceImageView = findViewById(R.id.imgSource);
        sourceImageView.setDrawingCacheEnabled(true);

        thresholdImageView = findViewById(R.id.imgTarget1);
        contourImageView = findViewById(R.id.imgTarget2);
        warpedImageView = findViewById(R.id.imgTarget3);
        cellImageView = findViewById(R.id.imgTarget4);
        debugImageView = findViewById(R.id.imgDebug);
        digitsText = findViewById(R.id.txtDigits);
        digitsText.setText("");

        findViewById(R.id.btnCatch).setOnClickListener(this);
        findViewById(R.id.btnTrySolve).setOnClickListener(this);

        // The recognizer draws its stages into these views. It must exist before any click reaches
        // the solve button.
        recognizer = new SudokuRecognizer(this, true);
        recognizer.debugImageView = debugImageView;
        recognizer.thresholdImageView = thresholdImageView;
        recognizer.contourImageView = contourImageView;
        recognizer.warpedImageView = warpedImageView;
        recognizer.cellImageView = cellImageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the recognizer's resources when the activity is destroyed.
        recognizer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so OpenCV is loaded again each time the activity comes back to the
        // front.
        if (!BitmapScaler.initOpenCv()) {
            Log.d(TAG, "OpenCV library not found!");
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            openCvLoaderCallback.onManagerConnected(0);
        }

    }

}
