package q4;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/** Schedulers: b = io(), an unbounded pool of daemon threads for blocking work (HTTP, database). */
public final class a_2 {
    private static final ExecutorService IO_THREADS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable run) {
            Thread thread = new Thread(run, "RxIoThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final z3.j_2 IO = new z3.j_2() {
        @Override
        public c4.b_2 b(Runnable run) {
            final Future<?> future = IO_THREADS.submit(run);
            return new c4.b_2() {
                @Override
                public void e() {
                    future.cancel(false);
                }
            };
        }
    };

    private a_2() {
    }

    public static z3.j_2 b() {
        return IO;
    }
}
