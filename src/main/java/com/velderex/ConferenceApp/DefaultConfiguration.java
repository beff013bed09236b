/*
 * Gives a default answer for every configuration method: system default fonts, icon fonts loaded
 * once from bundled assets, both feature flags off, a fixed attachment limit, no push or statistic
 * provider, and a null tab list.
 */
package com.velderex.ConferenceApp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Providers.PushNotificationProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;

import java.util.List;

/**
 * Default configuration of the application
 */
class DefaultConfiguration implements ConfigurationDefinition {
    /**
     * Static, so each icon font is loaded once per process and shared by every instance, whichever
     * Context loaded it first.
     */
    static Typeface iconTypeface;
    static Typeface iconSolidTypeface;

    @Override
    @Nullable
    public Typeface getRegularTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    @Override
    @Nullable
    public Typeface getMediumTypeface(Context context) {
        // Medium maps to DEFAULT_BOLD, so medium and bold text render in the same face.
        return Typeface.DEFAULT_BOLD;
    }

    @Override
    @Nullable
    public Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    @Override
    @Nullable
    public Typeface getIconTypeface(Context context) {
        // Loads the asset on the first call only; later calls return the cached face without
        // touching the given context.
        if (iconTypeface == null)
            iconTypeface = Typeface.createFromAsset(context.getAssets(), "Font Awesome 5 Pro-Regular-400.otf");

        return iconTypeface;
    }

    @Override
    @Nullable
    public Typeface getIconSolidTypeface(Context context) {
        if (iconSolidTypeface == null)
            iconSolidTypeface = Typeface.createFromAsset(context.getAssets(), "Font Awesome 5 Pro-Solid-900.otf");

        return iconSolidTypeface;
    }

    @Nullable
    @Override
    public boolean getAllowReportNoResultsFound() {
        return false;
    }

    @Nullable
    @Override
    public boolean getAllowUserRegistration() {
        return false;
    }

    @Override
    public int getConversationMessageAttachmentSizeLimit() {
        return 10240;
    }

    @Nullable
    @Override
    public PushNotificationProvider getPushNotificationProvider(Context context) {
        return null;
    }

    @Nullable @Override
    public StatisticProvider getStatisticProvider(Context context) { return null; }

    @NonNull
    @Override
    public List<TabDefinition> getTabDefinitions(Context context) {
        return null;
    }
}
