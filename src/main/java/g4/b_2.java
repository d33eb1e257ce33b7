package g4;

/** ObjectHelper: c = requireNonNull. */
public final class b_2 {
    private b_2() {
    }

    public static <T> T c(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }
}
