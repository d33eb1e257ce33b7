package e4;

/** Predicate: a = test. */
public interface g_2<T> {
    boolean a(T t) throws Exception;
}
