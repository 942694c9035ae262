/*
 * Copies one bundled asset to a file path, replacing any existing file and creating missing parent
 * directories first. Because errors are swallowed, an empty or partial file can be left behind.
 */
package app.util.throttle;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {
    /**
     * Copies the asset assetFilePath to the file saveFilePath on disk. Failures are
     * only logged, never thrown, so callers cannot detect a failed copy.
     */
    public static void copyAsset(Context context, String saveFilePath, String assetFilePath) {
        File f = new File(saveFilePath);
        if (f.exists())
            f.delete();
        if (!f.exists()) {
            // f.getParent() is null for a bare file name, and this File constructor then throws
            // NullPointerException.
            File parentFile = new File(f.getParent());
            if (!parentFile.exists()) {
                parentFile.mkdirs();
                Log.i("SDUtils" + "_00", "######" + parentFile.getAbsolutePath());
            }
            try {
                f.createNewFile();
            } catch (IOException e) {
                Log.e("SDUtils" + "_01", saveFilePath + "######" + e.getMessage());
                e.printStackTrace();
            }
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(assetFilePath);
            // FileOutputStream truncates the file it opens, so output begins at byte zero.
            os = new FileOutputStream(new File(saveFilePath));
            // Streams in 2048-byte chunks and writes only the count read each time, so the last
            // partial chunk adds no stale bytes.
            byte[] buffer = new byte[2048];
            int length = 0;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (IOException e) {
            Log.e("SDUtils" + "_02" ,  e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if(is != null)  is.close();
                if(os != null)  os.close();
            } catch (IOException e) {
                Log.e("SDUtils" + "_03" ,  e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
