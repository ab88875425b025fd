/*
 * Keeps cookies in memory per origin so OkHttp can store them from responses and send them back
 * with later requests to the same scheme, host and port. saveFromResponse replaces an origin's
 * list with the cookies that are neither marked "deleted" nor expired, and loadForRequest returns
 * that list. createCookie parses a raw cookie string against the configured url and stores it
 * under that url string. retrieveCookie prefers the login cookie saved in preferences and
 * otherwise takes the first stored cookie, writing it back to preferences.
 */
package com.calvofen.sdk.services.authenticate;

import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.preferences.CalvofenPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CalvofenCookieJar implements CookieJar {
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    /**
     * Base url that createCookie parses against and that retrieveCookie looks up.
     */
    private final String url;

    public CalvofenCookieJar(String url) {
        this.url = url;
    }

    private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    /**
     * Looks for the first stored key containing the given url
     *
     * @param url the url to look for
     * @return the cookies stored under the matching key, or null if none matches
     */
    public List<Cookie> getCookies(String url) {
        for (Map.Entry<String, List<Cookie>> stringListEntry : cookieStore.entrySet()) {
            if (stringListEntry.getKey().contains(url)) {
                return cookieStore.get(stringListEntry.getKey());
            }
        }

        return null;
    }

    public String createCookie(String sessionString) {
        HttpUrl httpUrl = HttpUrl.parse(this.url);
        // An unparseable base url yields null rather than an exception.
        if (null == httpUrl) return null;

        Cookie cookie = Cookie.parse(httpUrl, sessionString);
        if (null == cookie || cookie.toString().length() <= 0) {
            return null;
        } else {
            // Replaces whatever was stored under the url with just this one cookie.
            cookieStore.put(this.url, Collections.singletonList(cookie));
            return cookie.value();
        }
    }

    public String retrieveCookie() {
        String cookie = CalvofenPreferences.getLoginCookie();
        // A non-empty preference cookie is re-parsed and stored, and its value is returned.
        if (cookie != null && cookie.length() > 0) {
            return createCookie(cookie);
        } else {
            List<Cookie> cookies = getCookies(url);
            if (null != cookies && cookies.size() > 0) {
                String result = cookies.get(0).value();
                // The full cookie string is saved so that a later call can re-parse it through
                // createCookie.
                CalvofenPreferences.saveLoginCookie(cookies.get(0).toString());
                return result;
            } else {
                return null;
            }
        }
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

        // OkHttp fills in the default port, so the key always carries a port, e.g. ":443" for
        // https.
        String host = url.scheme() + "://" + url.host() + ":" + url.port();

        Logger.d("saveFromResponse: " + host + " " + cookies.size() + " cookie(s)");

        List<Cookie> cookiesValid = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (null == cookie || "deleted".equalsIgnoreCase(cookie.value())) {
                continue;
            }

            // Only cookies whose expiry is still in the future are kept.
            if (new Date().before(new Date(cookie.expiresAt()))) {
                cookiesValid.add(cookie);
            }
        }

        // The whole list is replaced, even by an empty one, dropping earlier cookies for this
        // origin.
        cookieStore.put(host, cookiesValid);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String host = url.scheme() + "://" + url.host() + ":" + url.port();

        List<Cookie> cookies = cookieStore.get(host);
        if (null != cookies) {
            for (Cookie cookie : cookies) {
                Logger.d("loadForRequest: " + cookie.name());
            }
        }

        // Returns the stored list itself, or a new empty list for an unknown origin.
        return cookies == null ? new ArrayList<>() : cookies;
    }
}
