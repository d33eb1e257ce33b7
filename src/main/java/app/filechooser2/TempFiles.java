/*
 * Manages app-private scratch files in a sdk_temp_files folder inside the app's files directory.
 * It creates uniquely named files, exposes them as FileProvider content Uris, and deletes the
 * whole folder. A single, eagerly created instance is shared through getInstance.
 */
package app.filechooser2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class TempFiles {
    private static TempFiles INSTANCE = new TempFiles();

    private TempFiles() {
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false. The folder
     * itself is removed too, and the next getTempDirectory call recreates it.
     */
    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] items = file.list();
            for (int i = 0; i < items.length; i++) {
                boolean success = deleteRecursively(new File(file, items[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Must match the authority of a FileProvider declared for this app, or
     * FileProvider.getUriForFile throws.
     */
    private String getAuthority(Context context) {
        return context.getPackageName() + ".com.dalsano.trading_sdk.provider";
    }

    public static TempFiles getInstance() {
        return INSTANCE;
    }

    private File getTempDirectory(Context context) {
        File tempDirectory = new File(context.getFilesDir(), "sdk_temp_files");
        if (!tempDirectory.exists()) {
            tempDirectory.mkdir();
        }

        return tempDirectory;
    }

    /**
     * With appendTimestamp, "x" becomes "x_yyyyMMdd_HHmmss". File.createTempFile then adds random
     * characters, so each call creates a new empty file. A null extension gives Java's default
     * ".tmp".
     */
    public File createTempFile(Context context, String fileName, String fileExtension, boolean appendTimestamp) throws IOException {
        fileName = appendTimestamp ? (fileName + '_' + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())) : fileName;
        fileExtension = fileExtension != null ? ("." + fileExtension) : fileExtension;

        return File.createTempFile(fileName, fileExtension, getTempDirectory(context));
    }

    public Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, getAuthority(context), file);
    }

    public void clearTempFiles(Context context) {
        deleteRecursively(getTempDirectory(context));
    }
}
