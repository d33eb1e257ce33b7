package b4;

import android.os.Handler;
import android.os.Looper;

/** AndroidSchedulers: a = mainThread(), which posts each task to the main Looper. */
public final class a_2 {
    private static final z3.j_2 MAIN_THREAD = new z3.j_2() {
        @Override
        public c4.b_2 b(Runnable run) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            };
            handler.post(task);
            return new c4.b_2() {
                @Override
                public void e() {
                    handler.removeCallbacks(task);
                }
            };
        }
    };

    private a_2() {
    }

    public static z3.j_2 a() {
        return MAIN_THREAD;
    }
}
