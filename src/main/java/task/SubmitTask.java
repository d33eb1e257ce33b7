package task;

import android.os.AsyncTask;

/**
 * Runs a form submit off the main thread: the callback is told when it starts, does the work in
 * the background and gets the result back on the main thread.
 */
public class SubmitTask extends AsyncTask<String, Void, Boolean> {

    public interface SubmitCallback {
        Boolean submitInBackground(String... environment);

        void onSubmitStart();

        void onSubmitFinished(Boolean result);
    }

    private final SubmitCallback callback;

    public SubmitTask(SubmitCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onSubmitStart();
    }

    @Override
    protected Boolean doInBackground(String... environment) {
        return callback.submitInBackground(environment);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onSubmitFinished(result);
    }
}
