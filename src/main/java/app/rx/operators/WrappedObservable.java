package app.rx.operators;

/**
 * Only stores the z3.h_2 reference so it can be used as a z3.f_2.
 */
public final class WrappedObservable<T> extends z3.f_2<T> {

    final z3.h_2<T> source;

    public WrappedObservable(z3.h_2<T> source) {
        this.source = source;
    }

}
