package z3;

/** Single: one value or an error. Nothing subscribes to one here. */
public abstract class k_2<T> {
}
