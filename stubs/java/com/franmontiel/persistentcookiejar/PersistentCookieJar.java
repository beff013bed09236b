// Small replacement of the PersistentCookieJar library (com.franmontiel.persistentcookiejar),
// written for this project. Every cookie, session cookies included, is kept by the persistor, so
// a new jar on the same Context (WebViewFragment builds its own) sees the login session.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements ClearableCookieJar {

    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        // Session cookies are saved here too, unlike the library, which saves only cookies with an
        // expiry and keeps the rest in memory.
        persistor.saveAll(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        // The stored cookies are shared by every jar on this Context, so the cache follows them.
        reload();
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> matching = new ArrayList<>();
        for (Cookie cookie : cache) {
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expired.add(cookie);
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        cache.removeAll(expired);
        persistor.removeAll(expired);
        return matching;
    }

    @Override
    public synchronized void clearSession() {
        reload();
        List<Cookie> session = new ArrayList<>();
        for (Cookie cookie : cache) {
            if (!cookie.persistent()) {
                session.add(cookie);
            }
        }
        cache.removeAll(session);
        persistor.removeAll(session);
    }

    @Override
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }

    private void reload() {
        cache.clear();
        cache.addAll(persistor.loadAll());
    }
}
