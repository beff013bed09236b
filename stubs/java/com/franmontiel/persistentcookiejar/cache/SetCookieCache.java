// Small replacement of the PersistentCookieJar library (com.franmontiel.persistentcookiejar),
// written for this project: the jar's cookies in memory, one per name, domain and path.
package com.franmontiel.persistentcookiejar.cache;

import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    /** A cookie replaces the one with the same name, domain and path. */
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            // The key ignores hostOnly, which the library's cache also compares.
            cookies.put(SharedPrefsCookiePersistor.key(cookie), cookie);
        }
    }

    public void removeAll(Collection<Cookie> oldCookies) {
        for (Cookie cookie : oldCookies) {
            cookies.remove(SharedPrefsCookiePersistor.key(cookie));
        }
    }

    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
