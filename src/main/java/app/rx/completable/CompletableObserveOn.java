package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

public final class CompletableObserveOn extends Completable {
    final CompletableSource source;

    final Scheduler scheduler;

    public CompletableObserveOn(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    protected void subscribeActual(final CompletableObserver actual) {
        source.subscribe(new ObserveOnObserver(actual, scheduler));
    }

    // Terminal events are handed to the scheduler as a task; run() forwards them downstream.
    static final class ObserveOnObserver extends AtomicReference<Disposable> implements CompletableObserver, Disposable, Runnable {
        final CompletableObserver downstream;
        final Scheduler scheduler;
        Throwable error;

        ObserveOnObserver(CompletableObserver downstream, Scheduler scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onComplete() {
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // Downstream receives this object, not the source's disposable, so dispose() from
            // downstream goes through this reference.
            if (DisposableHelper.setOnce(this, disposable)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            this.error = throwable;
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            // error is cleared after it is read, so a second run() call would forward onComplete()
            // rather than the same error again.
            Throwable throwable = error;
            if (throwable != null) {
                error = null;
                downstream.onError(throwable);
            } else {
                downstream.onComplete();
            }
        }
    }
}
