package z3;

import app.rx.completable.CompletableDelayedSubscribe;
import app.rx.completable.CompletableOnErrorWhen;
import app.rx.completable.CompletableUsing;
import app.rx.operators.LambdaObserver;

/**
 * Completable: a computation that signals only completion or an error.
 */
public abstract class b_2 implements d_2 {

    @Override
    public final void a(c_2 observer) {
        g(observer);
    }

    protected abstract void g(c_2 observer);

    /** Subscribes to this Completable on the given scheduler. */
    public final b_2 h(j_2 scheduler) {
        return new CompletableDelayedSubscribe(this, scheduler);
    }

    /** Delivers completion and errors on the given scheduler. */
    public final b_2 b(j_2 scheduler) {
        return new CompletableUsing(this, scheduler);
    }

    /** Turns every error into completion. */
    public final b_2 c() {
        return new CompletableOnErrorWhen(this, new e4.g_2<Throwable>() {
            @Override
            public boolean a(Throwable throwable) {
                return true;
            }
        });
    }

    public final c4.b_2 e() {
        return f(LambdaObserver.EMPTY_ACTION);
    }

    public final c4.b_2 f(e4.a_2 onComplete) {
        LambdaObserver<Object> observer = new LambdaObserver<Object>(
                LambdaObserver.EMPTY_CONSUMER, LambdaObserver.ON_ERROR_MISSING, onComplete);
        a(observer);
        return observer;
    }
}
