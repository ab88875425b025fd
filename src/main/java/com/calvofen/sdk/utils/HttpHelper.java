package com.calvofen.sdk.utils;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs Retrofit calls. A response that is not successful becomes an {@link HttpException}.
 */
public class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Resolves with the answer of a successful call. Rejects with a {@link ServerErrorException}
     * of the given origin when the server answers with an error, or with the network error.
     */
    public static <T> Promise<HttpAnswer<T>> promise(Call<T> call, ServerErrorOrigin origin) {
        return new Promise<>(solver -> enqueue(call, (response, result, e) -> {
            if (null == e) {
                solver.resolve(new HttpAnswer<>(response, result));
            } else {
                solver.reject(manageThrowableOrServerError(e, origin));
            }
        }));
    }

    /**
     * Gives the response and its body, or the error: an {@link HttpException} when the server
     * answers with an error, the network error otherwise (the response is then null).
     */
    public static <T> void enqueue(Call<T> call, HttpCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onCall(response, response.body(), null);
                } else {
                    callback.onCall(response, null, HttpException.throwResponse(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onCall(null, null, t);
            }
        });
    }

    /**
     * @return a {@link ServerErrorException} of that origin for an {@link HttpException}, the
     * given error otherwise
     */
    public static Throwable manageThrowableOrServerError(Throwable e, ServerErrorOrigin origin) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            return new ServerErrorException(httpException.error, origin, httpException);
        }
        return e;
    }

    public interface HttpCallback<T> {
        void onCall(Response<T> response, T result, Throwable e);
    }

    public static class HttpAnswer<T> {
        public final Response<T> response;
        public final T object;

        public HttpAnswer(Response<T> response, T object) {
            this.response = response;
            this.object = object;
        }
    }
}
