/*
 * A Single over an ObservableSource: each subscription runs RxJava's ObservableSingleSingle on the
 * source, which emits the one item, emits defaultValue when the source completes empty, and
 * signals an error when the source emits more than one item.
 */
package app.rx.operators;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.internal.operators.observable.ObservableSingleSingle;

public final class SingleDefaultValue<T> extends Single<T> {

    final ObservableSource<? extends T> source;

    final T defaultValue;

    public SingleDefaultValue(ObservableSource<? extends T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        new ObservableSingleSingle<T>(source, defaultValue).subscribe(observer);
    }
}
