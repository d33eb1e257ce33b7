package app.rx.operators;

/**
 * Replaces an error from the source with one value computed from that error, then ends the stream
 * through a, so downstream sees g followed by a instead of d.
 */
public final class OnErrorReturnObservable<T> extends UpstreamOperator<T, T>
{
    final e4.e_2<? super Throwable, ? extends T> fallback;

    public OnErrorReturnObservable(z3.h_2<T> source, e4.e_2<? super Throwable, ? extends T> fallback)
    {
        super(source);
        this.fallback = fallback;
    }

    @Override
    public void B(z3.i_2<? super T> observer){
        this.source.a(new OnErrorReturnObserver<T>(observer, this.fallback));
    }

    static final class OnErrorReturnObserver<T> implements z3.i_2<T>, c4.b_2
    {
        final z3.i_2<? super T> downstream;
        final e4.e_2<? super Throwable, ? extends T> fallbackFunction;

        c4.b_2 upstream;

        OnErrorReturnObserver(z3.i_2<? super T> downstream, e4.e_2<? super Throwable, ? extends T> fallbackFunction)
        {
            this.downstream = downstream;
            this.fallbackFunction = fallbackFunction;
        }

        @Override
        public void a()
        {
            this.downstream.a();
        }

        @Override
        public void c(c4.b_2 upstream)
        {
            // Only an upstream that f4.b_2.g accepts is stored and passed on, with this observer
            // standing in for it downstream.
            if (f4.b_2.g(this.upstream, upstream)) {
                this.upstream = upstream;
                this.downstream.c(this);
            }
        }

        @Override
        public void d(Throwable error)
        {
            T value;
            try {
                value = this.fallbackFunction.a(error);
            }
            catch (Throwable errorThrown) {
                // If the fallback itself throws, downstream gets a d4.a_2 that carries both the
                // original error and the new one.
                d4.b_2.b(errorThrown);
                this.downstream.d(new d4.a_2(error, errorThrown));
                return;
            }
            // A null fallback result is reported as a NullPointerException whose cause is the
            // original error, never emitted as a value.
            if (value == null) {
                NullPointerException nullPointerException = new NullPointerException("The supplied value is null");
                nullPointerException.initCause(error);
                downstream.d(nullPointerException);
                return;
            }
            downstream.g(value);
            downstream.a();
        }

        @Override
        public void e() {
            upstream.e();
        }

        @Override
        public void g(T t) {
            downstream.g(t);
        }
    }
}
