/*
 * A Completable operator that subscribes to the source from a scheduler task instead of the
 * calling thread. subscribeActual hands downstream a SubscribeOnObserver, then schedules it as a
 * Runnable; its run() subscribes the source. Terminal events pass straight through on whatever
 * thread the source signals from. The AtomicReference holds the source's disposable and
 * sequentialDisposable holds the scheduled task, so dispose() releases both.
 */
package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.SequentialDisposable;

import java.util.concurrent.atomic.AtomicReference;

public final class CompletableSubscribeOn extends Completable {
    final CompletableSource source;

    final Scheduler scheduler;

    public CompletableSubscribeOn(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(final CompletableObserver actual) {
        SubscribeOnObserver subscribeOnObserver = new SubscribeOnObserver(actual, source);
        // Downstream receives its handle before the scheduler is called, so it can dispose even if
        // run() executes at once.
        actual.onSubscribe(subscribeOnObserver);
        // the source is subscribed from run(), once the scheduler executes the task
        Disposable d = scheduler.scheduleDirect(subscribeOnObserver);
        // The scheduler's result is kept in sequentialDisposable, so dispose() can also release the
        // pending task.
        subscribeOnObserver.sequentialDisposable.replace(d);
    }

    static final class SubscribeOnObserver
            extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Runnable {

        final CompletableObserver downstream;

        final CompletableSource source;

        final SequentialDisposable sequentialDisposable;

        SubscribeOnObserver(CompletableObserver downstream, CompletableSource source) {
            this.downstream = downstream;
            this.source = source;
            this.sequentialDisposable = new SequentialDisposable();
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // Keeps the first disposable only. If dispose() already ran, setOnce disposes this one
            // at once.
            DisposableHelper.setOnce(this, disposable);
        }

        @Override
        public void onError(final Throwable throwable) {
            downstream.onError(throwable);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
            sequentialDisposable.dispose();
        }

        @Override
        public boolean isDisposed() {
            // Reflects only the source's side, so it reads false before run() subscribes unless
            // dispose() was called.
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            // Runs on the scheduler's thread and passes this object, so the source's events reach
            // onComplete and onError above.
            source.subscribe(this);
        }
    }
}
