package z3;

/** Observer: a = onComplete, c = onSubscribe, d = onError, g = onNext. */
public interface i_2<T> {
    void a();

    void c(c4.b_2 disposable);

    void d(Throwable throwable);

    void g(T value);
}
