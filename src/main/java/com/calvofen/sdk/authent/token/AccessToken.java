package com.calvofen.sdk.authent.token;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.ConferencePermission;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * A conference access token: a JWT whose body lists the permissions granted in the conference.
 */
public class AccessToken {

    private final String tokenString;

    private Body body;

    public AccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }

    /**
     * Decodes the body of the JWT once; a token that cannot be decoded has a body with no
     * authorities.
     */
    public synchronized Body getBody() {
        if (null == body) {
            String[] parts = null != tokenString ? tokenString.split("\\.") : new String[0];
            if (parts.length > 1) {
                try {
                    byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    body = EventsFactory.mapping(new String(json, StandardCharsets.UTF_8), Body.class);
                } catch (IllegalArgumentException e) {
                    body = null;
                }
            }
            if (null == body) body = new Body();
        }
        return body;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Body {

        public Set<ConferencePermission> authorities = new HashSet<>();

        public Set<ConferencePermission> getAuthorities() {
            return authorities;
        }
    }
}
