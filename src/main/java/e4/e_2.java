package e4;

/** Function: a = apply. */
public interface e_2<T, R> {
    R a(T t) throws Exception;
}
