package com.calvofen.sdk.services;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * The HTTP and authentication layer of the SDK, against the server of the environment holder.
 */
public class CalvofenHttp {

    private final AbstractCalvofenEnvironmentHolder environmentHolder;

    private String consumerKey;
    private String consumerSecret;
    private String refreshAccessToken;
    private RefreshTokenCallback refreshTokenCallback;
    private boolean initialized;

    private TokenExpirationListener tokenExpirationListener;
    private Clientretrofit retrofits;

    public CalvofenHttp(AbstractCalvofenEnvironmentHolder environmentHolder) {
        this.environmentHolder = environmentHolder;
    }

    /**
     * Keeps the credentials of the SDK: a consumer key and secret, or a refresh access token and
     * the callback that renews it.
     */
    public synchronized void initialize(String consumerKey, String consumerSecret, String refreshAccessToken,
                                        RefreshTokenCallback refreshTokenCallback) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.refreshAccessToken = refreshAccessToken;
        this.refreshTokenCallback = refreshTokenCallback;
        this.initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Replaces the listener told when the access token expired.
     */
    public void registerTokenExpirationListener(TokenExpirationListener listener) {
        tokenExpirationListener = listener;
    }

    /**
     * Signs the participant in; resolves true once signed in.
     */
    public Promise<Boolean> identifyChain(ParticipantInfo participantInfo) {
        throw new UnsupportedOperationException();
    }

    public Promise<Boolean> cleanParticipantSession(String participantId) {
        throw new UnsupportedOperationException();
    }

    public Promise<Boolean> logout(String participantId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @param tokenSupplier read on each request, gives the token to send or null
     */
    public OkHttpClient createClient(TokenSupplier tokenSupplier) {
        throw new UnsupportedOperationException();
    }

    public Clientretrofit createClientRetrofits(OkHttpClient client) {
        String url = environmentHolder.getServerUrl();
        if (null == client || null == url) return null;

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        return new Clientretrofit(retrofit, retrofit);
    }

    /**
     * @return the REST service of that class for the session, null while not initialized
     */
    public synchronized <T> T getService(Class<T> klass) {
        if (!isInitialized()) return null;
        if (null == retrofits) {
            retrofits = createClientRetrofits(createClient(this::getJwtToken));
            if (null == retrofits) return null;
        }
        Retrofit retrofit = IRestApiTelemetry.class.equals(klass) ? retrofits.telemetry : retrofits.restapi;
        return retrofit.create(klass);
    }

    public String getSocketUrl() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the token of the session, null when signed out
     */
    public String getJwtToken() {
        throw new UnsupportedOperationException();
    }

    public OkHttpClient getClientFallback() {
        throw new UnsupportedOperationException();
    }

    public interface TokenSupplier {
        String get();
    }

    public interface TokenExpirationListener {
        void onTokenExpired();
    }

    public static class Clientretrofit {
        public final Retrofit restapi;
        public final Retrofit telemetry;

        public Clientretrofit(Retrofit restapi, Retrofit telemetry) {
            this.restapi = restapi;
            this.telemetry = telemetry;
        }
    }
}
