package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;

import com.velderex.ConferenceApp.Fragments.ConversationListFragment;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Providers.ConversationProvider;

/**
 * Conversations tab. With a "conversation" extra (App.presentConversation) that conversation is
 * opened on top of the list.
 */
public class ConversationsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. After recreation the fragment manager restores the list and any
        // conversation already shown on it.
        if (savedInstanceState == null) {
            ConversationListFragment fragment = new ConversationListFragment();
            fragment.setProvider((ConversationProvider) getIntent().getSerializableExtra("provider"));
            setMasterFragment(fragment);

            // Read only here, so recreating the activity does not open the same conversation a
            // second time. Without the extra, only the list is shown.
            Conversation conversation = (Conversation) getIntent().getSerializableExtra("conversation");
            if (conversation != null) {
                // The list must be attached before it can add the conversation
                getFragmentManager().executePendingTransactions();
                fragment.presentConversation(conversation);
            }
        }
    }
}
