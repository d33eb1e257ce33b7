/*
 * An AsyncTask that GETs the first URL argument, reads the whole body as UTF-8 text and parses it
 * as a JSON array. onPreExecute may show a progress dialog, then calls onFetchStarted.
 * doInBackground does the request on a worker thread. onPostExecute dismisses the dialog and
 * delivers the array, or null on any failure. The static get() opens the connection with timeouts
 * and rejects any status other than 200.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalsano.android.mobile2.R;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Fetches a JSON array from a URL and hands it to the callback, or null when the fetch or the
 * parse fails. With showProgress a loading dialog stays up while the fetch runs.
 */
public class BannerFetchTask extends AsyncTask<String, Void, JSONArray> {

    public interface BannerFetchCallback {
        void onFetchStarted();

        void onFetchFinished(JSONArray result);
    }

    private final BannerFetchCallback callback;
    private final Context context;
    private final boolean showProgress;
    private ProgressDialog progressDialog;

    public BannerFetchTask(BannerFetchCallback callback, Context context, boolean showProgress) {
        this.callback = callback;
        this.context = context;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        // Without a context no dialog is shown, but the callback still fires.
        if (showProgress && context != null) {
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true);
        }
        callback.onFetchStarted();
    }

    @Override
    protected JSONArray doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used. With no arguments this throws, and the catch below turns
            // that into null.
            connection = get(urls[0]);
            try (InputStream in = connection.getInputStream()) {
                return new JSONArray(new String(ByteStreams.toByteArray(in), "UTF-8"));
            }
        } catch (Exception e) {
            // Every failure, whether a bad status, a timeout or JSON that does not parse, ends as
            // a null result instead of reaching the caller.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a GET of the url; any answer but 200 is an IOException.
     */
    static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading are each bounded at 15 seconds, so a stalled server ends in an
        // exception rather than a hang.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // getResponseCode is what actually sends the request and waits for the status line.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        dismissProgress();
        callback.onFetchFinished(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task skips onPostExecute, so the dialog is closed here and onFetchFinished
        // is never called.
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared so a later call does nothing.
        progressDialog = null;
    }
}
