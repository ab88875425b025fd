package com.calvofen.sdk.authent.token;

import com.calvofen.promise.Promise;

/**
 * Given by the application at initialization; called to obtain an updated refresh token.
 */
public interface RefreshTokenCallback {

    /**
     * @return a promise of the new refresh access token
     */
    Promise<String> onRequired();
}
