package d4;

/**
 * CompositeException: an error raised while handling another one. The original error is the
 * cause and the later one is suppressed.
 */
public final class a_2 extends RuntimeException {
    public a_2(Throwable original, Throwable later) {
        super("2 exceptions occurred.", original);
        addSuppressed(later);
    }
}
