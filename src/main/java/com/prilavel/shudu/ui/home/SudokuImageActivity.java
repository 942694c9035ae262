/*
 * Lets the user recognise a sudoku from a stored image, opened from the intent's URI or later
 * picked through the document picker, and returns the recognised text to the caller. onCreate
 * decodes the image into bitmap and hands it to SudokuImageView. The recognise button scales that
 * bitmap to the view's on-screen size and may crop it to the view's framing rect. It then converts
 * the image to a grey OpenCV Mat and passes it to SudokuRecognizer. The buttons flip between an
 * editing state and a result state, and confirm returns recognizedResult with RESULT_OK.
 */
package com.prilavel.shudu.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.sudoku.SudokuRecognizer;
import app.sudoku.ui.dialog.ManualAlignTipDialog;

import app.util.BitmapScaler;

import com.prilavel.shudu.R;
import com.prilavel.shudu.ui.SudokuImageView;

import org.opencv.android.BaseLoaderCallback;

import java.io.FileDescriptor;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class SudokuImageActivity extends AppCompatActivity implements View.OnClickListener {

    public Button recognizeButton;
    public ImageView openButton;
    public ImageButton againButton;
    public Button confirmButton;
    public CheckBox manualAlignCheckBox;
    public ImageButton manualAlignTipButton;
    public SudokuImageView sudokuImageView;
    public ImageView previewImage;
    /**
     * Full-resolution decoded image; stays null if decoding fails, is replaced by each picked
     * image and is recycled in onDestroy.
     */
    public Bitmap bitmap;

    /**
     * Last text returned by the recognizer, cut down to its message part on error; it is reset to
     * empty before each recognition and sent back as "result" on confirm.
     */
    public String recognizedResult = "";

    public String logTag = SudokuImageActivity.class.getSimpleName();
    public SudokuRecognizer recognizer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sudoku_image);

        sudokuImageView = findViewById(R.id.imgShuduSI);
        sudokuImageView.setDrawingCacheEnabled(true);
        previewImage = findViewById(R.id.imgPreviewSI);
        String callFrom = getIntent().getStringExtra("call_from");
        Uri sudokuUri = getIntent().getData();
        try {
            // A URI that cannot be opened lands in the catch, as does an image BitmapFactory
            // cannot decode (decode returns null, so getWidth throws). Either way the failure is
            // shown as a toast and bitmap is left null.
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(sudokuUri, "r");
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            descriptor.close();
            Log.d(logTag, "######################## bitmap.width, bitmap.height: " + String.valueOf(bitmap.getWidth()) + "," + String.valueOf(bitmap.getHeight()));
            sudokuImageView.setBitmap(bitmap);
        } catch (Exception e) {
            Toast.makeText(SudokuImageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        Log.d(logTag, callFrom);

        // Only the debug preview view receives intermediate output from the recognizer; the other
        // debug views are set to null, and previewImage stays hidden until a recognition succeeds.
        recognizer = new SudokuRecognizer(this, true);
        recognizer.debugImageView = previewImage;
        recognizer.thresholdImageView = null;
        recognizer.contourImageView = null;
        recognizer.warpedImageView = null;
        recognizer.cellImageView = null;

        recognizeButton = findViewById(R.id.btnRecognizeSI);
        openButton = findViewById(R.id.btnOpenSI);
        againButton = findViewById(R.id.btnAgainSI);
        confirmButton = findViewById(R.id.btnConfirmSI);
        manualAlignCheckBox = findViewById(R.id.chkManualAlign);
        manualAlignTipButton = findViewById(R.id.btnManualAlignTip);

        findViewById(R.id.btnCloseSI).setOnClickListener(this);
        openButton.setOnClickListener(this);
        recognizeButton.setOnClickListener(this);
        againButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        manualAlignCheckBox.setOnClickListener(this);
        manualAlignTipButton.setOnClickListener(this);

        // Start in the editing state: open, the manual-align checkbox and recognise are shown, and
        // confirm, again and the tip button are hidden; the selection frame only appears once the
        // checkbox is toggled on.
        againButton.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        manualAlignTipButton.setVisibility(View.INVISIBLE);
        openButton.setVisibility(View.VISIBLE);
        manualAlignCheckBox.setVisibility(View.VISIBLE);
        recognizeButton.setVisibility(View.VISIBLE);

        previewImage.setVisibility(View.INVISIBLE);
        sudokuImageView.setSelectionVisible(false);
        sudokuImageView.setEditable(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Native recognizer resources and the view's state are released before the bitmap the view
        // was drawing is recycled.
        recognizer.release();
        sudokuImageView.saveAndRelease();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, "onActivityResult. requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Request code 2 matches the open button's document picker; cancelled or empty results
        // leave the current image in place.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            Uri sudokuUri = data.getData();
            try {
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(sudokuUri, "r");
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                descriptor.close();
                Log.d(logTag, "######################## bitmap.width, bitmap.height: " + String.valueOf(bitmap.getWidth()) + "," + String.valueOf(bitmap.getHeight()));
                sudokuImageView.setBitmap(bitmap);
            } catch (Exception e) {
                Toast.makeText(SudokuImageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Confirm sends "is_result"="yes" and the last recognised text with RESULT_OK, then leaves
        // through the base class back handling.
        if (view.getId() == R.id.btnConfirmSI) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("is_result", "yes");
            bundle.putString("result", this.recognizedResult);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            SudokuImageActivity.super.onBackPressed();
        } else if (view.getId() == R.id.btnRecognizeSI) {
            // No image could be decoded, which was shown already: there is nothing to recognise.
            if (bitmap == null) return;
            previewImage.setVisibility(View.INVISIBLE);
            // The framing rect is in view coordinates, which is why the bitmap is scaled to the
            // view's size below before cropping.
            Rect selectionRectOnImage = sudokuImageView.getFramingRect();
            // sudokuImageView的宽度就是显示到手机屏幕上bitmap的宽度的
            // 换句简单的话，说：sudokuImageView的宽度是保持和bitmap的宽度一致，当显示到手机屏幕上后
            // bitmap的大小会被缩放
            int width = sudokuImageView.getWidth();
            // 根据bitmap的原始宽度width，缩放后的新宽度newWidth，以及bitmap的原始高度height，计算得到缩放后的高度
            int height = width * bitmap.getHeight() / bitmap.getWidth();
            // 将图像的大小缩放到跟手机屏幕上显示的一样的大小，这样保持坐标间的关系不变
            Bitmap resizedBitmap = BitmapScaler.scale(bitmap, width, height);
            // Example: a 3000×4000 bitmap in a view 1080 wide gives height 1080*4000/3000 = 1440,
            // so the resized bitmap is 1080×1440 and framing-rect pixels map onto it one to one.
            Bitmap regionBitmap;
            if (sudokuImageView.isSelectionVisible()) {
                // Crop only while the selection frame is shown; the rect is treated as inclusive,
                // so left 100 and right 899 give a width of 800. Otherwise the whole resized image
                // is used.
                regionBitmap = Bitmap.createBitmap(resizedBitmap, selectionRectOnImage.left, selectionRectOnImage.top,
                                                   selectionRectOnImage.right - selectionRectOnImage.left + 1,
                                                   selectionRectOnImage.bottom - selectionRectOnImage.top + 1);
            } else {
                regionBitmap = resizedBitmap;
            }

            int realWidth = regionBitmap.getWidth();
            int realHeight = regionBitmap.getHeight();
            // src receives the bitmap's RGBA pixels, and dest gets the single-channel grey image
            // that goes to the recognizer.
            Mat src = new Mat(realHeight, realWidth, CvType.CV_8UC4);
            Mat dest = new Mat(realHeight, realWidth, CvType.CV_8UC1);
            Utils.bitmapToMat(regionBitmap, src);
            // color conversion code 11: RGBA to gray
            Imgproc.cvtColor(src, dest, Imgproc.COLOR_RGBA2GRAY, 0);


            long startTime = System.currentTimeMillis();
            recognizedResult = "";
            // The checkbox, not the frame, picks the call: checked uses recognizeManualAligned,
            // unchecked the plain recognize.
            if (manualAlignCheckBox.isChecked()) {
                recognizedResult = recognizer.recognizeManualAligned(dest);
            } else {
                recognizedResult = recognizer.recognize(dest);
            }
            // Native memory is freed straight away. The reference checks keep a bitmap that is
            // still in use from being recycled: regionBitmap is resizedBitmap when nothing was
            // cropped, and resizedBitmap is recycled only if it is not the original bitmap, which
            // the view still shows.
            dest.release();
            src.release();
            if (regionBitmap != resizedBitmap) {
                regionBitmap.recycle();
            }
            if (resizedBitmap != bitmap) {
                resizedBitmap.recycle();
            }
            // endTime is taken after cleanup, so the time in the toast includes releasing the Mats
            // and bitmaps.
            long endTime = System.currentTimeMillis();

            // Success is detected by the "RESULT:" marker. The time is toasted, the preview is
            // shown, only confirm and again remain, and the image is locked against edits.
            if (recognizedResult.contains("RESULT:")) {
                previewImage.setVisibility(View.VISIBLE);
                Toast.makeText(sudokuImageView.getContext(), new StringBuilder("识别耗时: ").append(endTime - startTime).toString(), Toast.LENGTH_SHORT).show();
                confirmButton.setVisibility(View.VISIBLE);
                againButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.INVISIBLE);
                recognizeButton.setVisibility(View.INVISIBLE);
                manualAlignCheckBox.setVisibility(View.INVISIBLE);
                manualAlignTipButton.setVisibility(View.INVISIBLE);
                sudokuImageView.setEditable(false);
            } else {
                // A text containing "ERROR_" is cut after its first ": ", so the toast shows only
                // what follows it.
                if (recognizedResult.contains("ERROR_")) {
                    int colonCharIndex = recognizedResult.indexOf(": ");
                    String errCode = recognizedResult.substring(0, colonCharIndex);
                    recognizedResult = recognizedResult.substring(colonCharIndex + 2);
                }
                Toast.makeText(sudokuImageView.getContext(), recognizedResult, Toast.LENGTH_LONG).show();
                // After a failure only again is offered, plus the tip button if manual alignment
                // was on; confirm stays hidden so no failed text can be returned.
                confirmButton.setVisibility(View.INVISIBLE);
                againButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.INVISIBLE);
                recognizeButton.setVisibility(View.INVISIBLE);
                manualAlignCheckBox.setVisibility(View.INVISIBLE);
                if (manualAlignCheckBox.isChecked()) {
                    manualAlignTipButton.setVisibility(View.VISIBLE);
                } else {
                    manualAlignTipButton.setVisibility(View.INVISIBLE);
                }
            }
        } else if (view.getId() == R.id.btnAgainSI) {
            // Back to the editing state: the image becomes editable again and the tip button
            // follows the checkbox.
            confirmButton.setVisibility(View.INVISIBLE);
            againButton.setVisibility(View.INVISIBLE);
            openButton.setVisibility(View.VISIBLE);
            recognizeButton.setVisibility(View.VISIBLE);
            manualAlignCheckBox.setVisibility(View.VISIBLE);
            if (manualAlignCheckBox.isChecked()) {
                manualAlignTipButton.setVisibility(View.VISIBLE);
            } else {
                manualAlignTipButton.setVisibility(View.INVISIBLE);
            }
            previewImage.setVisibility(View.INVISIBLE);
            sudokuImageView.setEditable(true);
        } else if (view.getId() == R.id.btnOpenSI) {
            previewImage.setVisibility(View.INVISIBLE);
            // The chosen image comes back in onActivityResult under request code 2.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
        } else if (view.getId() == R.id.btnCloseSI) {
            // No result is set here, so the caller gets the default RESULT_CANCELED.
            previewImage.setVisibility(View.INVISIBLE);
            SudokuImageActivity.super.onBackPressed();
        } else if (view.getId() == R.id.chkManualAlign) {
            previewImage.setVisibility(View.INVISIBLE);
            // Checking shows the selection frame, and that frame's visibility is what makes
            // recognition crop to it.
            if (manualAlignCheckBox.isChecked()) {
                manualAlignTipButton.setVisibility(View.VISIBLE);
                sudokuImageView.setSelectionVisible(true);
            } else {
                manualAlignTipButton.setVisibility(View.INVISIBLE);
                sudokuImageView.setSelectionVisible(false);
            }
        } else if (view.getId() == R.id.btnManualAlignTip) {
            previewImage.setVisibility(View.INVISIBLE);
            // The tip dialog's window is given its content view, laid out full width at the
            // bottom, and made cancelable before being shown.
            ManualAlignTipDialog tipDialog = new ManualAlignTipDialog(this);
            tipDialog.dialog.getWindow().setContentView(tipDialog.contentView);
            tipDialog.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tipDialog.dialog.getWindow().setGravity(Gravity.BOTTOM);
            tipDialog.dialog.setCancelable(true);
            tipDialog.dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initOpenCv is tried on every resume; on success the loader callback is invoked directly
        // with status 0, which only logs.
        if (!BitmapScaler.initOpenCv()) {
            Log.d(logTag, "OpenCV library not found!");
        } else {
            Log.d(logTag, "OpenCV library found inside package. Using it!");
            openCvLoaderCallback.onManagerConnected(0);
        }
    }

    /**
     * The callback only logs, and only when the status is 0.
     */
    public BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case 0:
                    Log.i(logTag, "OpenCV loaded successfully");
                    break;
                default:
                    break;
            }
        }
    };
}
