package com.calvofen.sdk.services;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.user_agent.UserAgentHelper;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.CalvofenCookieJar;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * The HTTP and authentication layer of the SDK, against the server of the environment holder.
 * <p>
 * Every request carries "Authorization: Bearer token": the token is asked for with the consumer key
 * and secret (oauth2/token, client_credentials), or is the access token given at initialization.
 * When the server refuses it (401), a new one is asked for (again with the key and secret, or from
 * the {@link RefreshTokenCallback}) and the request is sent once more. The participant is signed in
 * by POST v1/session and out by DELETE v1/session/{id}; the session cookie is kept by the
 * {@link CalvofenCookieJar}.
 */
public class CalvofenHttp {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long REFRESH_TIMEOUT_SECONDS = 30;

    private final CalvofenLogger Logger = new CalvofenLogger(CalvofenHttp.class.getSimpleName());
    private final AbstractCalvofenEnvironmentHolder environmentHolder;
    private final Object tokenLock = new Object();

    private String consumerKey;
    private String consumerSecret;
    private String refreshAccessToken;
    private RefreshTokenCallback refreshTokenCallback;
    private boolean initialized;
    private volatile String jwtToken;

    private TokenExpirationListener tokenExpirationListener;
    private Clientretrofit retrofits;
    private OkHttpClient clientFallback;
    private OkHttpClient sessionClient;

    public CalvofenHttp(AbstractCalvofenEnvironmentHolder environmentHolder) {
        this.environmentHolder = environmentHolder;
    }

    /**
     * Keeps the credentials of the SDK: a consumer key and secret, or a refresh access token and
     * the callback that renews it. The token of earlier credentials is dropped.
     */
    synchronized void initialize(String consumerKey, String consumerSecret, String refreshAccessToken,
                                 RefreshTokenCallback refreshTokenCallback) {
        synchronized (tokenLock) {
            this.consumerKey = consumerKey;
            this.consumerSecret = consumerSecret;
            this.refreshAccessToken = refreshAccessToken;
            this.refreshTokenCallback = refreshTokenCallback;
            this.jwtToken = null;
        }
        this.initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Replaces the listener told when the access token expired and could not be renewed.
     */
    public void registerTokenExpirationListener(TokenExpirationListener listener) {
        tokenExpirationListener = listener;
    }

    /**
     * Signs the participant in and keeps its id; resolves true once signed in.
     */
    public Promise<Boolean> identifyChain(ParticipantInfo participantInfo) {
        return send(() -> new Request.Builder().url(url("v1/session"))
                .post(RequestBody.create(EventsFactory.getJson(participantInfo), JSON))).then((body, solver) -> {
            Map<?, ?> answer = EventsFactory.mapping(body, Map.class);
            Object participantId = null != answer ? answer.get("participantId") : null;
            if (null != participantId) CalvofenPreferences.saveId(participantId.toString());
            solver.resolve(null != participantId);
        });
    }

    /**
     * Asks the server to drop the session of that participant.
     */
    public void cleanParticipantSession(String participantId) {
        deleteSession(participantId).error(error -> Logger.e("cleanParticipantSession failed", error));
    }

    /**
     * Signs the participant out; the token of the session is dropped.
     */
    public Promise<Boolean> logout(String participantId) {
        return deleteSession(participantId).then((body, solver) -> {
            jwtToken = null;
            solver.resolve(true);
        });
    }

    private Promise<String> deleteSession(String participantId) {
        return send(() -> new Request.Builder().url(url("v1/session/" + participantId)).delete());
    }

    /**
     * Resolves with the body of a successful answer, rejects with an {@link HttpException} otherwise.
     * The request is built in the promise, so that a server url that is missing or wrong rejects it.
     */
    private Promise<String> send(RequestSupplier request) {
        return new Promise<String>(solver -> {
            OkHttpClient client = getSessionClient();
            if (null == client) throw new IllegalStateException("The SDK is not initialized");
            client.newCall(request.get().build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try (Response answer = response) {
                        if (!answer.isSuccessful()) throw new HttpException(answer);
                        solver.resolve(answer.body().string());
                    } catch (IOException e) {
                        solver.reject(e);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    solver.reject(e);
                }
            });
        });
    }

    /**
     * @param tokenSupplier read on each request, gives the token to send or null for the token of
     *                      the session
     */
    public OkHttpClient createClient(TokenSupplier tokenSupplier) {
        OkHttpClient fallback = getClientFallback();
        if (null == fallback) return null;
        return fallback.newBuilder()
                .addInterceptor(chain -> {
                    String token = tokenSupplier.get();
                    if (null == token) token = token();
                    Request request = chain.request();
                    if (null != token) request = authorized(request, token);
                    return chain.proceed(request);
                })
                .authenticator((route, response) -> {
                    // Only the token of the session is renewed, once per request.
                    if (null != response.priorResponse() || null != tokenSupplier.get()) return null;
                    String header = response.request().header("Authorization");
                    String token = renewToken(null == header ? null : header.replace("Bearer ", ""));
                    return null == token ? null : authorized(response.request(), token);
                })
                .build();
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
            retrofits = createClientRetrofits(createClient(() -> null));
            if (null == retrofits) return null;
        }
        Retrofit retrofit = IRestApiTelemetry.class.equals(klass) ? retrofits.telemetry : retrofits.restapi;
        return retrofit.create(klass);
    }

    /**
     * @return the url of the websocket of the session
     */
    public String getSocketUrl() {
        return url("v1/session/websocket").replaceFirst("^http", "ws");
    }

    /**
     * @return the token of the session, null when signed out
     */
    public String getJwtToken() {
        return jwtToken;
    }

    /**
     * @return the base client, which keeps the cookies of the server; null while not initialized
     */
    public synchronized OkHttpClient getClientFallback() {
        String url = environmentHolder.getServerUrl();
        if (!initialized || null == url) return null;
        if (null == clientFallback) {
            clientFallback = new OkHttpClient.Builder()
                    .cookieJar(new CalvofenCookieJar(url))
                    .addInterceptor(chain -> chain.proceed(UserAgentHelper.setUserAgent(chain.request().newBuilder(),
                            environmentHolder.getVersionName()).build()))
                    .build();
        }
        return clientFallback;
    }

    private synchronized OkHttpClient getSessionClient() {
        if (null == sessionClient) sessionClient = createClient(() -> null);
        return sessionClient;
    }

    private String url(String path) {
        return environmentHolder.getServerUrl() + path;
    }

    private static Request authorized(Request request, String token) {
        return request.newBuilder().header("Authorization", "Bearer " + token).build();
    }

    /**
     * @return the token of the session, asked for with the key and secret when there is none
     */
    private String token() throws IOException {
        synchronized (tokenLock) {
            if (null == jwtToken) jwtToken = null != consumerKey ? requestToken() : refreshAccessToken;
            return jwtToken;
        }
    }

    /**
     * @return a new token in place of the refused one, or null when none could be had (the token
     * expiration listener is then told)
     */
    private String renewToken(String refused) {
        String token;
        synchronized (tokenLock) {
            if (null != jwtToken && !jwtToken.equals(refused)) return jwtToken;
            jwtToken = null;
            try {
                if (null != refreshTokenCallback) {
                    refreshAccessToken = awaitRefreshedToken();
                    jwtToken = refreshAccessToken;
                } else if (null != consumerKey) {
                    jwtToken = requestToken();
                }
            } catch (IOException e) {
                Logger.e("renewToken: failed", e);
            }
            token = jwtToken;
        }
        TokenExpirationListener listener = tokenExpirationListener;
        if (null == token && null != listener) listener.onTokenExpired();
        return token;
    }

    private String awaitRefreshedToken() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> token = new AtomicReference<>();
        refreshTokenCallback.onRequired().then(value -> {
            token.set(value);
            latch.countDown();
        }).error(error -> latch.countDown());
        try {
            latch.await(REFRESH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return token.get();
    }

    private String requestToken() throws IOException {
        Request request = new Request.Builder().url(url("oauth2/token"))
                .header("Authorization", Credentials.basic(consumerKey, null != consumerSecret ? consumerSecret : ""))
                .post(new FormBody.Builder().add("grant_type", "client_credentials").build())
                .build();
        try (Response response = getClientFallback().newCall(request).execute()) {
            if (!response.isSuccessful()) throw new HttpException(response);
            Map<?, ?> answer = EventsFactory.mapping(response.body().string(), Map.class);
            Object token = null != answer ? answer.get("access_token") : null;
            if (null == token) throw new HttpException(response);
            return token.toString();
        }
    }

    public interface TokenSupplier {
        String get();
    }

    private interface RequestSupplier {
        Request.Builder get();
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
