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
public final class SubscribeOnObservable<T> extends UpstreamOperator<T, T>
{
    final Scheduler scheduler;

    public SubscribeOnObservable(ObservableSource<T> source, Scheduler scheduler)
    {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer){
        SubscribeOnObserver<T> subscribeOnObserver = new SubscribeOnObserver<T>(observer);
        // Downstream gets the observer before the task is scheduled, so it can call dispose while
        // the subscription is still pending.
        observer.onSubscribe(subscribeOnObserver);
        subscribeOnObserver.setUpstream(scheduler.scheduleDirect(new SubscribeTask(subscribeOnObserver)));
    }

    final class SubscribeTask implements Runnable {
        private final SubscribeOnObserver<T> parent;

        SubscribeTask(SubscribeOnObserver<T> parent) {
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
    static final class SubscribeOnObserver<T> extends AtomicReference<Disposable> implements Observer<T>, Disposable
    {
        final Observer<? super T> downstream;
        final AtomicReference<Disposable> upstreamRef;

        SubscribeOnObserver(Observer<? super T> downstream)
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
