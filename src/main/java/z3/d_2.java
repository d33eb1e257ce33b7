package z3;

/** CompletableSource: a = subscribe. */
public interface d_2 {
    void a(c_2 observer);
}
