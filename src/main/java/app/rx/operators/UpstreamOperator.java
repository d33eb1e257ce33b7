package app.rx.operators;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

/**
 * Base of the operators that read one upstream source.
 */
public abstract class UpstreamOperator<T, U> extends Observable<U> {
    protected final ObservableSource<T> source;

    UpstreamOperator(ObservableSource<T> source) {
        this.source = source;
    }
}
