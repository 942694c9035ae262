/*
 * Shows the live preview of the chosen camera on this surface and takes a photo that is turned
 * upright and saved to the app's picture folder. setCameraType must run before the surface is
 * created, because it opens the camera that the surface callbacks and every other method then use.
 * surfaceCreated attaches and starts the preview, surfaceDestroyed stops it, and detaching from
 * the window releases the camera. takePicture is asynchronous: it clears photoPath at once, and
 * the camera's callback sets photoPath only after the rotated bitmap has been handed to
 * saveBitmap, so a null path means no photo is ready.
 */
package com.prilavel.shudu.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.BitmapScaler;

import java.io.IOException;

/**
 * Live preview of a camera (android.hardware.Camera). takePicture saves the JPEG, turned upright, into the app's
 * picture folder; getPhotoPath gives its path once it is written.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /** Camera types: the facing of the camera to open (Camera.CameraInfo.CAMERA_FACING_BACK). */
    public static final int DEFAULT_TYPE = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int BACK_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
    /** Asks PhotographActivity for the recognition debug screen. */
    public static final int TYPE_RECOG_DEBUG = 2;

    /**
     * Null until setCameraType opens it; released when the view leaves its window.
     */
    public Camera camera;
    /** Degrees the sensor's picture is turned by to stand upright on a portrait screen. */
    public int orientation = 0;
    /** 1: focuses when the preview is tapped; 0: the camera focuses continuously. */
    public int focusMode = 0;
    /**
     * Null while a photo is being taken, and also when the JPEG could not be decoded; otherwise
     * the path of the last saved photo.
     */
    public String photoPath = null;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** Opens the first camera with this facing (camera 0 when none matches). */
    public void setCameraType(int type) {
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo is reused for every index, and the loop stops at the first match, so when
        // two cameras share a facing the lower index wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == type) {
                id = i;
                orientation = info.orientation;
                break;
            }
        }
        camera = Camera.open(id);
        // Turns the preview by the sensor's mounting angle, so a sensor mounted at 90 degrees
        // still shows upright on a portrait screen.
        camera.setDisplayOrientation(orientation);
        // The largest preview, and the largest picture of the same shape, so the photo matches the preview.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size preview = null, picture = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (preview == null || size.width * size.height > preview.width * preview.height) preview = size;
        }
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // Same shape is tested by cross-multiplying, which needs no division: a 4000x3000
            // picture matches a 1920x1440 preview because 4000*1440 == 3000*1920 == 5760000. Among
            // the matches the widest wins, and when none matches the camera keeps its own picture
            // size.
            if (size.width * preview.height == size.height * preview.width && (picture == null || size.width > picture.width)) picture = size;
        }
        parameters.setPreviewSize(preview.width, preview.height);
        if (picture != null) parameters.setPictureSize(picture.width, picture.height);
        // Continuous focus is preferred. Otherwise auto focus is used, which only focuses when
        // autoFocus is called, so focusMode 1 marks that a tap must trigger it. With neither mode
        // available, focusMode stays 0.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            focusMode = 1;
        }
        camera.setParameters(parameters);
    }

    /** Preview size, x the long side. */
    public Point getCameraSize() {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Sorting the two sides makes the result the same whichever way the camera reports them:
        // 1080x1920 and 1920x1080 both give (1920, 1080).
        return new Point(Math.max(size.width, size.height), Math.min(size.width, size.height));
    }

    public int getFocusMode() {
        return focusMode;
    }

    public void autoFocus() {
        camera.autoFocus(null);
    }

    /** Asynchronous: the photo's path is set when the camera hands over the JPEG. */
    public void takePicture() {
        // Cleared first, so a path left by an earlier photo is never taken for this one.
        photoPath = null;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray returns null for data it can't decode; then nothing is saved and
                // photoPath stays null.
                if (photo == null) {
                    Log.d("CameraView", "no picture");
                    return;
                }
                Matrix matrix = new Matrix();
                // Rotates by the same angle as the preview, so the saved photo stands as the user
                // saw it. createBitmap with filter true applies the matrix and smooths the result.
                matrix.postRotate(orientation);
                // Every photo uses this one file name, so each new photo overwrites the last.
                String path = BitmapScaler.getImageDir(getContext()) + "camera_photo.jpg";
                BitmapScaler.saveBitmap(path, Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true), "jpg", 95);
                // Set last, after saveBitmap has been called, so a waiting caller sees no path
                // before the save.
                photoPath = path;
            }
        });
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * On this camera API the preview stops after takePicture, so it has to be started again before
     * another shot.
     */
    public void restartPreview() {
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The surface exists only from this callback on, so the preview can't be attached any
            // earlier.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraView", "preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops drawing into a surface that is going away; the camera itself stays open until the
        // view detaches.
        camera.stopPreview();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the camera for other apps. After this, the view's camera can't be used again until
        // setCameraType opens it anew.
        camera.release();
    }
}
