/*
 * Throwable that bundles a server error message, where the error came from, and the HttpException
 * behind it.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.models.v2.ServerErrorMessage;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-servererrorexception")
public class ServerErrorException extends Throwable {

    public ServerErrorOrigin origin = ServerErrorOrigin.UNDEFINED;

    public ServerErrorMessage error = new ServerErrorMessage();

    public HttpException httpException;

    public ServerErrorException(ServerErrorMessage error, ServerErrorOrigin origin, HttpException e) {
        // The HttpException also becomes the cause, so getCause returns the same object as
        // httpException.
        super(e);

        // The constructor overwrites the field defaults, so passing null here leaves error or
        // origin null.
        this.error = error;
        this.origin = origin;
        this.httpException = e;
    }
}
