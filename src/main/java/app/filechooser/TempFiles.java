/*
 * Process-wide singleton that manages a temp_files directory under the app's internal files dir.
 * createTempFile makes uniquely named files there, getUriForFile exposes them as content URIs
 * through FileProvider, and clearTempFiles deletes the directory with its contents. getTempDir
 * recreates the directory on demand, so creating files after a clear still works.
 */
package app.filechooser;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TempFiles {

    private static TempFiles INSTANCE = new TempFiles();

    private TempFiles() {}

    /**
     * Deletes depth-first and stops at the first failure, returning false; clearTempFiles does not
     * check the result.
     */
    private boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static TempFiles getInstance() {
        return INSTANCE;
    }

    private File getTempDir(Context context) {
        File tempDir = new File(context.getFilesDir(), "temp_files");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return tempDir;
    }

    /**
     * For example, prefix "temp_img_CAMERA_RAW" with ext "jpg" and appendDateTime true yields
     * temp_img_CAMERA_RAW_ followed by a yyyyMMdd_HHmmss stamp, random digits from
     * File.createTempFile, and ".jpg". A null ext stays null, and File.createTempFile then uses
     * ".tmp".
     */
    public File createTempFile(Context context, String prefix, String ext, boolean appendDateTime) throws IOException {
        if (appendDateTime) {
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            prefix += "_" + dateFormat.format(new Date());
        }

        if (ext != null) {
            ext = "." + ext;
        }

        return File.createTempFile(prefix, ext, getTempDir(context));
    }

    /**
     * FileProvider throws IllegalArgumentException if the file lies outside the paths configured
     * for this authority.
     */
    public Uri getUriForFile(Context context, File temp) {
        return FileProvider.getUriForFile(context, "com.dalsano.android.mobile2.provider", temp);
    }

    public void clearTempFiles(Context context) {
        deleteRecursive(getTempDir(context));
    }
}
