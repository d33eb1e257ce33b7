package app.rx.operators;

/**
 * Base of the operators that read one upstream source.
 */
public abstract class UpstreamOperator<T, U> extends z3.g_2<U> {
    protected final z3.h_2<T> source;

    UpstreamOperator(z3.h_2<T> source) {
        this.source = source;
    }
}
