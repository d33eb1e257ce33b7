package app.rx.operators;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Replaces an error from the source with one value computed from that error, then ends the stream
 * through onComplete, so downstream sees onNext followed by onComplete instead of onError.
 */
public final class OnErrorReturnObservable<T> extends UpstreamOperator<T, T>
{
    final Function<? super Throwable, ? extends T> fallback;

    public OnErrorReturnObservable(ObservableSource<T> source, Function<? super Throwable, ? extends T> fallback)
    {
        super(source);
        this.fallback = fallback;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer){
        this.source.subscribe(new OnErrorReturnObserver<T>(observer, this.fallback));
    }

    static final class OnErrorReturnObserver<T> implements Observer<T>, Disposable
    {
        final Observer<? super T> downstream;
        final Function<? super Throwable, ? extends T> fallbackFunction;

        Disposable upstream;

        OnErrorReturnObserver(Observer<? super T> downstream, Function<? super Throwable, ? extends T> fallbackFunction)
        {
            this.downstream = downstream;
            this.fallbackFunction = fallbackFunction;
        }

        @Override
        public void onComplete()
        {
            this.downstream.onComplete();
        }

        @Override
        public void onSubscribe(Disposable upstream)
        {
            // Only an upstream that DisposableHelper.validate accepts is stored and passed on, with this observer
            // standing in for it downstream.
            if (DisposableHelper.validate(this.upstream, upstream)) {
                this.upstream = upstream;
                this.downstream.onSubscribe(this);
            }
        }

        @Override
        public void onError(Throwable error)
        {
            T value;
            try {
                value = this.fallbackFunction.apply(error);
            }
            catch (Throwable errorThrown) {
                // If the fallback itself throws, downstream gets a CompositeException that carries
                // both the original error and the new one.
                Exceptions.throwIfFatal(errorThrown);
                this.downstream.onError(new CompositeException(error, errorThrown));
                return;
            }
            // A null fallback result is reported as a NullPointerException whose cause is the
            // original error, never emitted as a value.
            if (value == null) {
                NullPointerException nullPointerException = new NullPointerException("The supplied value is null");
                nullPointerException.initCause(error);
                downstream.onError(nullPointerException);
                return;
            }
            downstream.onNext(value);
            downstream.onComplete();
        }

        @Override
        public void dispose() {
            upstream.dispose();
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }

        @Override
        public void onNext(T t) {
            downstream.onNext(t);
        }
    }
}
