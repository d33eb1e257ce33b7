package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.disposables.SequentialDisposable;

import java.util.concurrent.atomic.AtomicReference;

public final class CompletableDelayedSubscribe extends Completable {
    final CompletableSource source;

    final Scheduler mapper;

    public CompletableDelayedSubscribe(CompletableSource source, Scheduler mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    protected void subscribeActual(final CompletableObserver actual) {
        DelayedObserver delayedObserver = new DelayedObserver(actual, source);
        // Downstream receives its handle before the mapper is called, so it can dispose even if
        // run() executes at once.
        actual.onSubscribe(delayedObserver);
        // the source is subscribed from run(), once the mapper executes the task
        Disposable d = mapper.scheduleDirect(delayedObserver);
        // The mapper's result is kept in sequentialDisposable, so dispose() can also release the
        // pending task.
        delayedObserver.sequentialDisposable.replace(d);
    }

    static final class DelayedObserver
            extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Runnable {

        final CompletableObserver downstream;

        final CompletableSource source;

        final SequentialDisposable sequentialDisposable;

        DelayedObserver(CompletableObserver downstream, CompletableSource source) {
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
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void run() {
            source.subscribe(this);
        }
    }
}
