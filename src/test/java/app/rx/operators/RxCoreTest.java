package app.rx.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalsano.android.mobile2.Await;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxCoreTest {
    private static z3.b_2 completable(final Throwable error, final List<Thread> threads) {
        return new z3.b_2() {
            @Override
            protected void g(z3.c_2 observer) {
                threads.add(Thread.currentThread());
                observer.c(f4.c_2.INSTANCE);
                if (error == null) {
                    observer.a();
                } else {
                    observer.d(error);
                }
            }
        };
    }

    @Test
    public void completableRunsOnIoCompletesOnMainAndSwallowsErrors() throws Exception {
        for (Throwable error : Arrays.asList(null, new IOException("offline"))) {
            List<Thread> threads = new ArrayList<>();
            completable(error, threads).h(q4.a_2.b()).b(b4.a_2.a()).c()
                    .f(() -> threads.add(Thread.currentThread()));
            Await.until("both threads", () -> threads.size() == 2);
            assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
            assertSame(Looper.getMainLooper().getThread(), threads.get(1));
        }
    }

    @Test
    public void fromCallableDeliversValueOrErrorOnMain() throws Exception {
        List<Object> got = new ArrayList<>();
        z3.g_2.m(() -> Thread.currentThread().getName()).C(q4.a_2.b()).r(b4.a_2.a())
                .z(value -> got.add(value + "@" + Thread.currentThread().getName()), got::add);
        Await.until("the value", () -> !got.isEmpty());
        assertEquals("RxIoThread@" + Looper.getMainLooper().getThread().getName(), got.get(0));

        IOException failure = new IOException("offline");
        List<Object> failed = new ArrayList<>();
        z3.g_2.m(() -> { throw failure; }).C(q4.a_2.b()).r(b4.a_2.a()).z(failed::add, failed::add);
        Await.until("the error", () -> !failed.isEmpty());
        assertEquals(Arrays.asList(failure), failed);
    }

    @Test
    public void intervalTicksUntilDisposed() throws Exception {
        AtomicInteger ticks = new AtomicInteger();
        c4.b_2 disposable = z3.g_2.p(100, TimeUnit.MILLISECONDS).y(tick -> ticks.incrementAndGet());
        Await.until("three ticks", () -> ticks.get() >= 3);
        disposable.e();
        Thread.sleep(50);
        int afterDispose = ticks.get();
        Thread.sleep(300);
        assertEquals(afterDispose, ticks.get());
    }

    @Test
    public void compositeClearKeepsItUsableAndDisposeIsTerminal() {
        int[] disposed = new int[3];
        c4.a_2 composite = new c4.a_2();
        composite.a(() -> disposed[0]++);
        composite.d();
        assertTrue(composite.a(() -> disposed[1]++));
        assertEquals(0, disposed[1]);
        composite.e();
        assertFalse(composite.a(() -> disposed[2]++));
        assertEquals("[1, 1, 1]", Arrays.toString(disposed));
    }

    /** Records every signal in order. */
    static final class Recorder<T> implements z3.i_2<T> {
        final List<Object> events = new ArrayList<>();

        @Override public void c(c4.b_2 disposable) { }
        @Override public void g(T value) { events.add(value); }
        @Override public void d(Throwable error) { events.add(error); }
        @Override public void a() { events.add("complete"); }
    }

    @Test
    public void onErrorReturnGivesFallbackOrCompositeError() {
        IOException failure = new IOException("offline");
        z3.g_2<String> failing = z3.g_2.m(() -> { throw failure; });
        Recorder<String> recorder = new Recorder<>();
        new OnErrorReturnObservable<>(failing, error -> "fallback").a(recorder);
        assertEquals(Arrays.asList("fallback", "complete"), recorder.events);

        IllegalStateException fallbackFailure = new IllegalStateException("no fallback");
        Recorder<String> failed = new Recorder<>();
        new OnErrorReturnObservable<String>(failing, error -> { throw fallbackFailure; }).a(failed);
        Throwable composite = (d4.a_2) failed.events.get(0);
        assertSame(failure, composite.getCause());
        assertSame(fallbackFailure, composite.getSuppressed()[0]);
    }

    @Test
    public void scalarXMappingMapsScalarSources() {
        Recorder<Integer> recorder = new Recorder<>();
        assertTrue(ScalarXMapping.tryScalarXMap(z3.g_2.m(() -> 20), recorder, v -> z3.g_2.m(() -> v + 1)));
        ScalarXMapping.scalarXMap(3, v -> z3.g_2.m(() -> v * 2)).a(recorder);
        assertEquals(Arrays.asList(21, "complete", 6, "complete"), recorder.events);
        assertFalse(ScalarXMapping.tryScalarXMap(observer -> { }, recorder, v -> z3.g_2.m(() -> 0)));
    }
}
