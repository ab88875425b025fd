/*
 * IOException built from either a Retrofit or an OkHttp response. It keeps the raw response, the
 * HTTP status code and a ServerErrorMessage. For Retrofit responses, the error body is parsed into
 * that message. The static throwResponse helpers return the built exception rather than throwing
 * it, so callers must throw or pass it on themselves.
 */
package com.calvofen.sdk.events.error;

import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.utils.Opt;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpException extends IOException {

    private final static CalvofenLogger Logger = new CalvofenLogger(HttpException.class.getSimpleName());
    public retrofit2.Response response;
    public Response okHttp3Response;
    public ServerErrorMessage error;
    /**
     * Stays -1 whenever no response was supplied, so -1 means no HTTP status was received.
     */
    public int code = -1;

    private HttpException() {
        super();
    }

    public HttpException(Response okHttp3Response) {
        this();

        this.okHttp3Response = okHttp3Response;
        error = new ServerErrorMessage();

        // A null response falls through the Opt chain to -1 instead of failing on code().
        code = Opt.of(okHttp3Response).then(Response::code).or(-1);
    }

    public <T> HttpException(retrofit2.Response<T> response) {
        this();

        //get body if possible
        String body = bodyError(response);

        this.response = response;
        error = new ServerErrorMessage();

        code = Opt.of(response).then(retrofitResponse -> retrofitResponse.code()).or(-1);

        if (null != body) {
            // The body is mapped as JSON text; when mapping yields null, error keeps the empty
            // ServerErrorMessage created above.
            ServerErrorMessage errorMessage = EventsFactory.mapping(body, ServerErrorMessage.class);
            if (null != errorMessage)
                error = errorMessage;
        }
    }

    public retrofit2.Response getResponse() {
        return response;
    }

    public Response getOkHttp3Response() {
        return okHttp3Response;
    }

    /**
     * The throw is caught at once, so this never propagates; it only returns the new exception for
     * the caller to use.
     */
    public static <T> HttpException throwResponse(retrofit2.Response<T> response) {
        try {
            throw new HttpException(response);
        } catch (HttpException httpException) {
            return httpException;
        }
    }

    /**
     * Unlike the Retrofit overload, this logs the status code, or a network-error line for a null
     * response, before building the exception.
     */
    public static HttpException throwResponse(Response response) {
        dumpErrorResponse(response);
        try {
            throw new HttpException(response);
        } catch (HttpException httpException) {
            return httpException;
        }
    }

    /**
     * Returns null for a null response, an absent error body or an IOException while reading it,
     * which is printed rather than rethrown.
     */
    public static <T> String bodyError(retrofit2.Response<T> response) {
        if (null != response) {
            ResponseBody body = response.errorBody();
            if (null != body) {
                try {
                    return body.string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.d("dumpErrorResponse: http call empty response :: network error");
        }

        return null;
    }

    public static <T> void dumpErrorResponse(retrofit2.Response<T> response) {
        if (null != response) {
            Logger.d("dumpErrorResponse: http call exception code := " + response.code());
        } else {
            Logger.d("dumpErrorResponse: http call empty response :: network error");
        }
    }

    public static <T> void dumpErrorResponse(Response response) {
        if (null != response) {
            Logger.d("dumpErrorResponse: http call exception code := " + response.code());
        } else {
            Logger.d("dumpErrorResponse: http call empty response :: network error");
        }
    }
}
