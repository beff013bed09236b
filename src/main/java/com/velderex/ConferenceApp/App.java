package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.StatisticProvider;

import java.io.File;

/**
 * The application: registers for push notifications and submits the recorded statistics when the
 * app starts, and offers the app-wide actions that fragments call (PDFs, conversations).
 */
public class App extends Application {
    public static final String DEBUG_TAG = "ConferenceApp";

    /**
     * Unread conversation messages of the current user, as last told by the server; the drawer
     * shows it on the conversations tab.
     */
    public static int unreadMessagesCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // The web views send the stored token before any provider has loaded it
        UserAgentInterceptorWithToken.loadToken(this);

        // Register this device for push notifications
        PushNotification.handleRegistration(this);

        // Send the statistics recorded during earlier sessions
        StatisticProvider statisticProvider = Configuration.getInstance().getStatisticProvider(this);
        // Statistics are submitted only when a provider is configured.
        if (statisticProvider != null) {
            statisticProvider.submitStatistic(this);
        }
    }

    /**
     * Opens the PDF at the given URL in the PDF viewer of the device; a local file is handed out
     * through the app's FileProvider, since Android refuses file: URIs in intents.
     */
    public void loadPDF(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        // Only file: URIs are rewritten. Other schemes go to the viewer unchanged.
        if ("file".equals(uri.getScheme())) {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            uri = FileProvider.getUriForFile(activity, activity.getString(R.string.provider_name), new File(uri.getPath()));
            // Without this grant, the viewer cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/pdf");

        // Shows a toast instead of crashing when no app can view PDFs.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Er is geen app gevonden om PDF-bestanden te openen", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the conversations tab showing the given conversation.
     */
    public void presentConversation(Conversation conversation, Activity activity) {
        // The first conversations tab in configuration order is used.
        for (ConfigurationDefinition.TabDefinition tabDefinition : Configuration.getInstance().getTabDefinitions(activity)) {
            if (tabDefinition.getContentItem().getContentType() == ConfigurationDefinition.TabDefinition.ContentItem.ContentType.CONVERSATIONS) {
                Intent intent = tabDefinition.createIntent(activity);
                // ConversationsActivity opens this conversation on top of its list
                intent.putExtra("conversation", conversation);
                activity.startActivity(intent);
                return;
            }
        }

        Log.e(DEBUG_TAG, "Unable to present conversation: no conversations tab configured");
    }
}
