package app.util;

public class ThrowableUtil {
    /**
     * Follows the causes to the innermost one; a throwable without a cause is its own root.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root;
    }
}
