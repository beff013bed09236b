package com.velderex.ConferenceApp.Providers;

/**
 * Answers synchronously with a plain URL, so it needs no listener.
 */
public interface SettingsProvider extends Provider {

    /**
     * The URL of the settings page.
     */
    String settingsURL();
}
