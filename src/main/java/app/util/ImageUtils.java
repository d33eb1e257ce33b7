package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import app.task.ImageDownloadTask;

import java.io.File;

/**
 * Images saved by name in the app's files, and the banner text style.
 */
public class ImageUtils {

    /**
     * Returns null when nothing is saved under the name.
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void applyTextStyle(Context context, TextView textView, String text, String textColor) {
        textView.setText(text);
        textView.setTextColor(Color.parseColor(textColor));
    }

    /**
     * Downloads imageUrl in the background, saves it as fileName, shows it in imageView and
     * reports the outcome to listener.
     */
    public static void loadImage(ImageDownloadTask.ResultListener listener, Context context, ImageView imageView, String fileName, String imageUrl) {
        new ImageDownloadTask(context, imageView, fileName, listener).execute(imageUrl);
    }
}
