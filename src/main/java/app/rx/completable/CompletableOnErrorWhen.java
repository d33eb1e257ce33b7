/*
 * Passes the source's completion and disposable straight downstream, and on error asks the
 * predicate: a true answer turns the error into completion, a false one forwards the error
 * unchanged.
 */
package app.rx.completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Predicate;

public final class CompletableOnErrorWhen extends Completable {
    final CompletableSource source;

    final Predicate<? super Throwable> predicate;

    public CompletableOnErrorWhen(CompletableSource source, Predicate<? super Throwable> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(new OnErrorWhenObserver(observer));
    }

    /**
     * An inner class, so each observer reads the predicate of the CompletableOnErrorWhen instance
     * that subscribed it.
     */
    final class OnErrorWhenObserver implements CompletableObserver {
        private final CompletableObserver downstream;

        OnErrorWhenObserver(CompletableObserver downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // No wrapping here, so disposing downstream disposes the source's own disposable
            // directly.
            downstream.onSubscribe(disposable);
        }

        @Override
        public void onError(final Throwable throwable) {
            boolean rescued;

            try {
                rescued = predicate.test(throwable);
            }
            catch (Throwable t) {
                // Fatal errors such as VirtualMachineError are rethrown and downstream gets
                // nothing; any other predicate failure is sent with the original error, e.g. an
                // IOException plus a thrown IllegalStateException arrive as one
                // CompositeException.
                Exceptions.throwIfFatal(t);
                downstream.onError(new CompositeException(throwable, t));
                return;
            }

            if (rescued) {
                downstream.onComplete();
            } else {
                downstream.onError(throwable);
            }
        }
    }
}
