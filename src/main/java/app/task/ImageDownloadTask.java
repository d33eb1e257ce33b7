package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.util.ImageUtils;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads an image and saves it in the app's files under the given name. The old file is
 * replaced only by a complete download. On success the image view shows the saved image; the
 * listener gets the outcome either way.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultListener {
        void onSaveResult(Boolean isSuccess);
    }

    private final Context context;
    private final ImageView imageView;
    private final String fileName;
    private final ResultListener listener;

    public ImageDownloadTask(Context context, ImageView imageView, String fileName, ResultListener listener) {
        this.context = context.getApplicationContext();
        this.imageView = imageView;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File target = context.getFileStreamPath(fileName);
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = BannerFetchTask.get(urls[0]);
            long size;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                size = ByteStreams.copy(in, out);
            }
            return size > 0 && partial.renameTo(target);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            imageView.setImageBitmap(ImageUtils.loadBitmap(context, fileName));
        }
        listener.onSaveResult(saved);
    }
}
