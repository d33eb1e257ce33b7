package z3;

/** ObservableSource: a = subscribe. */
public interface h_2<T> {
    void a(i_2<? super T> observer);
}
