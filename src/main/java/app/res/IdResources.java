/*
 * Holds two int compile-time constants that callers inline when compiled.
 */
package app.res;

public final class IdResources {
    public static final int firstId = 2131296531;
    public static final int secondId = 2131296888;

}
