/*
 * Static helpers with no shared state. scale resizes bitmaps, checkAndRequestPermissions asks only
 * for missing permissions, and initOpenCv loads OpenCV's native library. getImageDir and
 * saveBitmap create and write files in the app's picture folder.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;

/**
 * Helpers of the image screens: scaling and saving bitmaps, the runtime permissions and loading OpenCV.
 */
public class BitmapScaler {

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // Filtering is on, which gives smoother results when shrinking.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * True when all permissions are granted. Otherwise the missing ones are requested through the fragment, whose
     * onRequestPermissionsResult gets requestCode, and false is returned.
     */
    public static boolean checkAndRequestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // getContext is null once the fragment is detached, so this is called only while the
            // fragment is attached.
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are asked for. The answer arrives later in the fragment's
        // callback, not as this return value.
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean initOpenCv() {
        // Returns false when the native library fails to load. OpenCV Mats, such as those in
        // SudokuRecognizer, need it loaded first.
        return OpenCVLoader.initLocal();
    }

    /** The app's picture folder, ending with "/". */
    public static String getImageDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is ignored; it also returns false when the folder already exists.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** format "jpg" saves a JPEG, any other a PNG. */
    public static void saveBitmap(String path, Bitmap bitmap, String format, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // quality affects only JPEG, since PNG is lossless. Failures to open or close the file
            // are logged, not thrown.
            bitmap.compress(format.equals("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
        } catch (IOException e) {
            Log.e("BitmapScaler", "saveBitmap " + path, e);
        }
    }
}
