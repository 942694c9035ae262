/*
 * Reads the whole text once, in the constructor, and puts it in an AlertDialog with a single close
 * button. show may be called again on the same dialog.
 */
package app.sudoku.core.ui.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Shows a title and the plain text of a .skytxt file: the copy HomeFragment keeps in the Favorite
 * folder, or the bundled asset while that copy is not there yet.
 */
public class LicenseDialog {
    public AlertDialog dialog;

    public LicenseDialog(Context context, String title, String fileName) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(readText(context, fileName))
                .setPositiveButton("关闭", null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    private static String readText(Context context, String fileName) {
        // getExternalFilesDir can return null. The concatenation then builds a path beginning with
        // "null" that does not exist, so the asset is read instead.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Favorite/" + fileName);
        StringBuilder text = new StringBuilder();
        // The asset is used only when the copy does not exist. If the copy exists but fails while
        // being read, the error is logged and the dialog shows whatever text was read before the
        // failure.
        try (InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is followed by a newline, so Windows line endings become plain
                // newlines and the text always ends with one.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e("LicenseDialog", "###### " + e.getMessage());
        }
        return text.toString();
    }
}
