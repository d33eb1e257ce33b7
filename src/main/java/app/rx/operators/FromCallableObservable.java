package app.rx.operators;

import java.util.concurrent.Callable;

/**
 * Calls the callable on each subscription and emits its value, then completes; an exception from
 * the callable goes to d. It is itself a Callable, so ScalarXMapping can read it directly.
 */
public final class FromCallableObservable<T> extends z3.g_2<T> implements Callable<T> {
    final Callable<? extends T> callable;

    public FromCallableObservable(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    public void B(z3.i_2<? super T> observer) {
        T value;
        try {
            value = call();
        } catch (Throwable error) {
            d4.b_2.b(error);
            f4.c_2.c(error, observer);
            return;
        }
        ScalarXMapping.ScalarDisposable<T> sd = new ScalarXMapping.ScalarDisposable<T>(observer, value);
        observer.c(sd);
        sd.run();
    }

    @Override
    public T call() throws Exception {
        return g4.b_2.c(callable.call(), "The callable returned a null value");
    }
}
