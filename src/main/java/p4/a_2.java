package p4;

/** RxJavaPlugins: m = onAssembly; no hooks are installed, so the source is returned as is. */
public final class a_2 {
    private a_2() {
    }

    public static <T> z3.g_2<T> m(z3.g_2<T> source) {
        return source;
    }
}
