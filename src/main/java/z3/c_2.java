package z3;

/** CompletableObserver: a = onComplete, c = onSubscribe, d = onError. */
public interface c_2 {
    void a();

    void c(c4.b_2 disposable);

    void d(Throwable throwable);
}
