package app.util;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide handler for uncaught exceptions: logs the crash, then hands it on to the handler
 * that was installed before (which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler previousHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("APPDEBUG", "Uncaught exception in thread " + thread.getName() + ", root cause: "
                + ThrowableUtil.getRootCause(throwable), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
