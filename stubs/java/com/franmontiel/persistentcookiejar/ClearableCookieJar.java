// Small replacement of the PersistentCookieJar library (com.franmontiel.persistentcookiejar),
// written for this project.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {

    /** Forgets the cookies that end with the session (those without an expiry). */
    void clearSession();

    /** Forgets every cookie. */
    void clear();
}
