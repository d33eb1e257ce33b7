package app.rx.operators;

/**
 * Stores source and defaultValue. Neither is checked for null here.
 */
public final class SingleDefaultValue<T> extends z3.k_2<T> {

    final z3.h_2<? extends T> source;

    final T defaultValue;

    public SingleDefaultValue(z3.h_2<? extends T> source, T defaultValue) {
        this.source = source;
        this.defaultValue = defaultValue;
    }
}
