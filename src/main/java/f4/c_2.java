package f4;

/** EmptyDisposable: a = complete an observer, c = fail it, each after handing it this. */
public enum c_2 implements c4.b_2 {
    INSTANCE;

    @Override
    public void e() {
    }

    public static void a(z3.i_2<?> observer) {
        observer.c(INSTANCE);
        observer.a();
    }

    public static void c(Throwable error, z3.i_2<?> observer) {
        observer.c(INSTANCE);
        observer.d(error);
    }
}
