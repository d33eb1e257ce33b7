package app.rx.operators;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Observer behind the subscribe(...) forms of z3.g_2 and z3.b_2: hands each signal to a callback.
 * The returned handle disposes the subscription; nothing is delivered after a terminal event or
 * disposal.
 */
public final class LambdaObserver<T> extends AtomicReference<c4.b_2> implements z3.i_2<T>, z3.c_2, c4.b_2 {
    public static final e4.a_2 EMPTY_ACTION = new e4.a_2() {
        @Override
        public void run() {
        }
    };

    public static final e4.d_2<Object> EMPTY_CONSUMER = new e4.d_2<Object>() {
        @Override
        public void b(Object value) {
        }
    };

    /** Used when the subscriber gives no error callback: the error goes to the thread's handler. */
    public static final e4.d_2<Throwable> ON_ERROR_MISSING = new e4.d_2<Throwable>() {
        @Override
        public void b(Throwable error) {
            uncaught(error);
        }
    };

    final e4.d_2<? super T> onNext;
    final e4.d_2<? super Throwable> onError;
    final e4.a_2 onComplete;

    public LambdaObserver(e4.d_2<? super T> onNext, e4.d_2<? super Throwable> onError, e4.a_2 onComplete) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
    }

    @Override
    public void c(c4.b_2 disposable) {
        f4.b_2.f(this, disposable);
    }

    @Override
    public void g(T value) {
        if (get() == f4.b_2.DISPOSED) {
            return;
        }
        try {
            onNext.b(value);
        } catch (Throwable error) {
            d4.b_2.b(error);
            get().e();
            d(error);
        }
    }

    @Override
    public void d(Throwable error) {
        if (getAndSet(f4.b_2.DISPOSED) == f4.b_2.DISPOSED) {
            return;
        }
        try {
            onError.b(error);
        } catch (Throwable callbackError) {
            d4.b_2.b(callbackError);
            uncaught(new d4.a_2(error, callbackError));
        }
    }

    @Override
    public void a() {
        if (getAndSet(f4.b_2.DISPOSED) == f4.b_2.DISPOSED) {
            return;
        }
        try {
            onComplete.run();
        } catch (Throwable callbackError) {
            d4.b_2.b(callbackError);
            uncaught(callbackError);
        }
    }

    @Override
    public void e() {
        f4.b_2.a(this);
    }

    static void uncaught(Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
