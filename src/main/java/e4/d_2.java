package e4;

/** Consumer: b = accept. */
public interface d_2<T> {
    void b(T t) throws Exception;
}
