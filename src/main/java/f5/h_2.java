package f5;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Retrofit call adapter factory (d = create): a method returning z3.g_2&lt;T&gt; gets an Observable
 * that runs the call on the subscribing thread and emits the body, or the whole Response when T is
 * Response&lt;B&gt;. A body with an HTTP error code fails with HttpException.
 */
public final class h_2 extends CallAdapter.Factory {

    private h_2() {
    }

    public static h_2 d() {
        return new h_2();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != z3.g_2.class) {
            return null;
        }
        Type observableType = getParameterUpperBound(0, (ParameterizedType) returnType);
        final boolean wholeResponse = getRawType(observableType) == Response.class;
        final Type responseType = wholeResponse ? getParameterUpperBound(0, (ParameterizedType) observableType) : observableType;
        return new CallAdapter<Object, z3.g_2<Object>>() {
            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public z3.g_2<Object> adapt(Call<Object> call) {
                return new CallObservable(call, wholeResponse);
            }
        };
    }

    static final class CallObservable extends z3.g_2<Object> {
        private final Call<Object> call;
        private final boolean wholeResponse;

        CallObservable(Call<Object> call, boolean wholeResponse) {
            this.call = call;
            this.wholeResponse = wholeResponse;
        }

        @Override
        protected void B(z3.i_2<? super Object> observer) {
            // Each subscription runs its own copy of the call; disposing cancels it.
            final Call<Object> running = call.clone();
            observer.c(new c4.b_2() {
                @Override
                public void e() {
                    running.cancel();
                }
            });
            try {
                Response<Object> response = running.execute();
                if (running.isCanceled()) {
                    return;
                }
                if (wholeResponse) {
                    observer.g(response);
                } else if (response.isSuccessful()) {
                    observer.g(response.body());
                } else {
                    throw new HttpException(response);
                }
            } catch (Throwable error) {
                d4.b_2.b(error);
                if (!running.isCanceled()) {
                    observer.d(error);
                }
                return;
            }
            observer.a();
        }
    }
}
