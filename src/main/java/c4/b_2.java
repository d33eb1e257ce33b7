package c4;

/** Disposable: e = dispose. */
public interface b_2 {
    void e();
}
