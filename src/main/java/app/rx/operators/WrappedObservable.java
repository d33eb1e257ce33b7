package app.rx.operators;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.ObservableSource;
import io.reactivex.internal.operators.observable.ObservableSingleMaybe;

/**
 * Stores the ObservableSource reference so it can be used as a Maybe of its single value.
 */
public final class WrappedObservable<T> extends Maybe<T> {

    final ObservableSource<T> source;

    public WrappedObservable(ObservableSource<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        new ObservableSingleMaybe<T>(source).subscribe(observer);
    }

}
