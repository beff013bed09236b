package com.velderex.ConferenceApp;

/**
 * Version of the server API that the app speaks; the endpoint paths are built from it.
 */
public class API {
    /**
     * Changing any of these three changes every endpoint path, e.g. "/api/1.0.0/pages/info.html".
     */
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    public static final int REVISION = 0;
}
