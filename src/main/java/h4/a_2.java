package h4;

/**
 * QueueDisposable: a Disposable whose values can also be pulled. b = poll, f = offer,
 * h = requestFusion (1 = synchronous, 0 = none).
 */
public interface a_2<T> extends c4.b_2 {
    T b() throws Exception;

    void clear();

    boolean f(T value);

    int h(int mode);

    boolean isEmpty();
}
