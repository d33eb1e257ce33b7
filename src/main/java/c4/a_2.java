package c4;

import java.util.ArrayList;
import java.util.List;

/**
 * CompositeDisposable: a = add, d = clear (disposes what it holds and stays usable), e = dispose
 * (terminal: anything added afterwards is disposed at once).
 */
public final class a_2 implements b_2 {
    private List<b_2> resources = new ArrayList<b_2>();
    private boolean disposed;

    public boolean a(b_2 disposable) {
        synchronized (this) {
            if (!disposed) {
                resources.add(disposable);
                return true;
            }
        }
        disposable.e();
        return false;
    }

    public void d() {
        disposeAll(false);
    }

    @Override
    public void e() {
        disposeAll(true);
    }

    private void disposeAll(boolean terminal) {
        List<b_2> held;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = terminal;
            held = resources;
            resources = new ArrayList<b_2>();
        }
        for (b_2 disposable : held) {
            disposable.e();
        }
    }
}
