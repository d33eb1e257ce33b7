package f4;

import java.util.concurrent.atomic.AtomicReference;

/**
 * DisposableHelper: atomic handling of a Disposable field. DISPOSED marks a field whose owner has
 * been disposed; anything set into it afterwards is disposed at once.
 */
public enum b_2 implements c4.b_2 {
    DISPOSED;

    @Override
    public void e() {
    }

    /** Disposes the field's content and marks it DISPOSED. */
    public static boolean a(AtomicReference<c4.b_2> field) {
        c4.b_2 current = field.getAndSet(DISPOSED);
        if (current == DISPOSED) {
            return false;
        }
        if (current != null) {
            current.e();
        }
        return true;
    }

    /** Replaces the field's content without disposing the old one. */
    public static boolean c(AtomicReference<c4.b_2> field, c4.b_2 next) {
        for (;;) {
            c4.b_2 current = field.get();
            if (current == DISPOSED) {
                if (next != null) {
                    next.e();
                }
                return false;
            }
            if (field.compareAndSet(current, next)) {
                return true;
            }
        }
    }

    /** Sets the field once; a second value, or one after DISPOSED, is disposed. */
    public static boolean f(AtomicReference<c4.b_2> field, c4.b_2 next) {
        if (!field.compareAndSet(null, next)) {
            next.e();
            return false;
        }
        return true;
    }

    /** True when no upstream is set yet; otherwise the new one is disposed. */
    public static boolean g(c4.b_2 current, c4.b_2 next) {
        if (current != null) {
            next.e();
            return false;
        }
        return true;
    }
}
