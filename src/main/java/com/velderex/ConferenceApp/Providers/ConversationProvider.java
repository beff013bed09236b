/*
 * Declares the conversation operations a provider offers: listing conversations, starting one with
 * a list of contacts, and sending a message with attachments. Each operation reports
 * asynchronously through its own listener interface. Every listener separates success from
 * failure, which carries a Provider.Error, and the upload listener also receives progress reports.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;

import java.util.ArrayList;
import java.util.List;

public interface ConversationProvider extends Provider {

    interface GetConversationsListener {
        /**
         * Not called by the providers; ConversationListFragment implements it only to fail loudly.
         */
        void onSuccess();
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Answers a result set holding the new conversation.
     */
    interface StartConversationListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    /**
     * Unlike the other listeners, its success callback carries no result set, only the fact that
     * the upload finished.
     */
    interface UploadMessageWithAttachmentListener {
        void onSuccess();
        void onFailure(Provider.Error error);
        /**
         * Percentage of the upload done, 0 to 100.
         */
        void onProgress(int progress);
    }

    void getConversations(@NonNull Context context, boolean refresh, @NonNull GetConversationsListener listener);

    void startConversation(@NonNull Context context, @NonNull List<Contact> contacts, @NonNull StartConversationListener listener);

    void uploadMessageWithAttachment(@NonNull Context context, @NonNull Conversation conversation, @NonNull String message, @NonNull ArrayList<ConversationAttachment> attachments, @NonNull UploadMessageWithAttachmentListener listener);
}
