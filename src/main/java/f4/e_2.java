package f4;

import java.util.concurrent.atomic.AtomicReference;

/** SequentialDisposable: b = replace the held Disposable, e = dispose it and all later ones. */
public final class e_2 extends AtomicReference<c4.b_2> implements c4.b_2 {
    public boolean b(c4.b_2 next) {
        return b_2.c(this, next);
    }

    @Override
    public void e() {
        b_2.a(this);
    }
}
