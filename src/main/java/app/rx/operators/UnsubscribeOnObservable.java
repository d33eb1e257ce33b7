package app.rx.operators;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subscribes to the source from a task handed to scheduler.scheduleDirect, not on the calling
 * thread.
 */
public final class UnsubscribeOnObservable<T> extends UpstreamOperator<T, T>
{
    final Scheduler scheduler;

    public UnsubscribeOnObservable(ObservableSource<T> source, Scheduler scheduler)
    {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer){
        UnsubscribeObserver<T> unsubscribeObserver = new UnsubscribeObserver<T>(observer);
        // Downstream gets the observer before the task is scheduled, so it can call dispose while
        // the subscription is still pending.
        observer.onSubscribe(unsubscribeObserver);
        unsubscribeObserver.setUpstream(scheduler.scheduleDirect(new UnsubscribeTask(unsubscribeObserver)));
    }

    final class UnsubscribeTask implements Runnable {
        private final UnsubscribeObserver<T> parent;

        UnsubscribeTask(UnsubscribeObserver<T> parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            source.subscribe(this.parent);
        }
    }

    /**
     * Holds two references: the object itself holds what scheduler.scheduleDirect returned, and
     * upstreamRef holds what the source passes to onSubscribe. Calling dispose hands both to
     * DisposableHelper.dispose.
     */
    static final class UnsubscribeObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable
    {
        final Observer<? super T> downstream;
        final AtomicReference<Disposable> upstreamRef;

        UnsubscribeObserver(Observer<? super T> downstream)
        {
            this.downstream = downstream;
            this.upstreamRef = new AtomicReference<Disposable>();
        }

        @Override
        public void onComplete()
        {
            this.downstream.onComplete();
        }

        void setUpstream(Disposable d){
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void onSubscribe(Disposable upstream)
        {
            DisposableHelper.setOnce(upstreamRef, upstream);
        }

        @Override
        public void onError(Throwable e)
        {
            this.downstream.onError(e);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(upstreamRef);
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }
    }
}
