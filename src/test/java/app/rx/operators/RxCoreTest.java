/*
 * Runs the app's Rx operator classes under Robolectric, with thread checks made against the main
 * looper's thread. A Completable chain built from subscribe-on-io, observe-on-main and an error
 * predicate must run its source off main and always finish on main. SubscribeOnObservable with
 * fromCallable must deliver either a value or an error on main. OnErrorReturnObservable and
 * ScalarXMapping are called synchronously, and a Recorder captures their signals in order.
 */
package app.rx.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.rx.completable.CompletableObserveOn;
import app.rx.completable.CompletableOnErrorWhen;
import app.rx.completable.CompletableSubscribeOn;

import com.dalsano.android.mobile2.Await;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxCoreTest {
    /**
     * Records the thread subscribeActual runs on, then signals synchronously after handing over a
     * no-op disposable.
     */
    private static Completable completable(final Throwable error, final List<Thread> threads) {
        return new Completable() {
            @Override
            protected void subscribeActual(CompletableObserver observer) {
                threads.add(Thread.currentThread());
                observer.onSubscribe(EmptyDisposable.INSTANCE);
                if (error == null) {
                    observer.onComplete();
                } else {
                    observer.onError(error);
                }
            }
        };
    }

    @Test
    public void completableRunsOnIoCompletesOnMainAndSwallowsErrors() throws Exception {
        // Arrays.asList accepts the null element, so the loop runs once completing and once
        // failing.
        for (Throwable error : Arrays.asList(null, new IOException("offline"))) {
            List<Thread> threads = new ArrayList<>();
            // The predicate e -> true turns the error into completion, so in both runs the action
            // adds the main thread as the second entry.
            new CompletableOnErrorWhen(new CompletableObserveOn(new CompletableSubscribeOn(completable(error, threads),
                    Schedulers.io()), AndroidSchedulers.mainThread()), e -> true)
                    .subscribe(() -> threads.add(Thread.currentThread()));
            Await.until("both threads", () -> threads.size() == 2);
            // Entry 0 is where the source subscribed, which must be an io worker; entry 1 is the
            // completion action on main.
            assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
            assertSame(Looper.getMainLooper().getThread(), threads.get(1));
        }
    }

    @Test
    public void fromCallableDeliversValueOrErrorOnMain() throws Exception {
        List<Object> got = new ArrayList<>();
        // The callable returns its own thread name, so the expected string is an io worker name
        // such as "RxCachedThreadScheduler-1", then "@", then the main thread's name.
        new SubscribeOnObservable<>(Observable.fromCallable(() -> Thread.currentThread().getName()), Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> got.add(value + "@" + Thread.currentThread().getName()), got::add);
        Await.until("the value", () -> !got.isEmpty());
        assertTrue(String.valueOf(got.get(0)), String.valueOf(got.get(0)).matches(
                "RxCachedThreadScheduler-\\d+@" + Looper.getMainLooper().getThread().getName()));

        IOException failure = new IOException("offline");
        List<Object> failed = new ArrayList<>();
        new SubscribeOnObservable<>(Observable.fromCallable(() -> { throw failure; }), Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(failed::add, failed::add);
        Await.until("the error", () -> !failed.isEmpty());
        // The same exception instance arrives unwrapped, and onNext is never called.
        assertEquals(Arrays.asList(failure), failed);
    }

    /** Records every signal in order. */
    static final class Recorder<T> implements Observer<T> {
        final List<Object> events = new ArrayList<>();

        /**
         * onSubscribe is ignored, and completion is recorded as the string "complete" next to
         * values and errors.
         */
        @Override public void onSubscribe(Disposable disposable) { }
        @Override public void onNext(T value) { events.add(value); }
        @Override public void onError(Throwable error) { events.add(error); }
        @Override public void onComplete() { events.add("complete"); }
    }

    @Test
    public void onErrorReturnGivesFallbackOrCompositeError() {
        IOException failure = new IOException("offline");
        Observable<String> failing = Observable.fromCallable(() -> { throw failure; });
        Recorder<String> recorder = new Recorder<>();
        new OnErrorReturnObservable<>(failing, error -> "fallback").subscribe(recorder);
        // The fallback is emitted as a value followed by completion, and the original error is not
        // forwarded.
        assertEquals(Arrays.asList("fallback", "complete"), recorder.events);

        IllegalStateException fallbackFailure = new IllegalStateException("no fallback");
        Recorder<String> failed = new Recorder<>();
        new OnErrorReturnObservable<String>(failing, error -> { throw fallbackFailure; }).subscribe(failed);
        // When the fallback function throws, both errors arrive together as one
        // CompositeException, the source's error first.
        CompositeException composite = (CompositeException) failed.events.get(0);
        assertEquals(Arrays.asList(failure, fallbackFailure), composite.getExceptions());
    }

    @Test
    public void scalarXMappingMapsScalarSources() {
        Recorder<Integer> recorder = new Recorder<>();
        // The fromCallable source is taken as a scalar, so 20 maps to 21 and is delivered straight
        // to the recorder along with completion.
        assertTrue(ScalarXMapping.tryScalarXMap(Observable.fromCallable(() -> 20), recorder, v -> Observable.fromCallable(() -> v + 1)));
        ScalarXMapping.scalarXMap(3, v -> Observable.fromCallable(() -> v * 2)).subscribe(recorder);
        assertEquals(Arrays.asList(21, "complete", 6, "complete"), recorder.events);
        // A lambda source is not a scalar, so the method returns false.
        assertFalse(ScalarXMapping.tryScalarXMap(observer -> { }, recorder, v -> Observable.fromCallable(() -> 0)));
    }
}
