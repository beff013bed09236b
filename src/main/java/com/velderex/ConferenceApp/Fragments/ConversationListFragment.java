/*
 * Shows the conversations returned by an externally supplied ConversationProvider and opens a
 * ConversationFragment in the detail pane when a row is tapped. Every reload goes through
 * loadContent(boolean). That method does nothing until both a provider and an inflated view exist.
 * Reloads are triggered by onStart, by pull-to-refresh, and by two local broadcast actions that
 * are listened for only between onResume and onPause. The provider is written to the saved-state
 * bundle, so a recreated fragment keeps loading from the same source.
 */
package com.velderex.ConferenceApp.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velderex.ConferenceApp.Adapters.ConversationListAdapter;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import kotlin.NotImplementedError;

public class ConversationListFragment extends BaseFragment
implements SwipeRefreshLayout.OnRefreshListener
{
    private ListView conversationsListView;
    /**
     * Stays null until setProvider is called or a saved state restores it. While it is null,
     * loadContent returns without fetching anything.
     */
    @Nullable private ConversationProvider provider;
    private ConversationListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Only receives while registered, which is from onResume to onPause. Each broadcast triggers a
     * full reload that shows the loading message.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadContent();
        }
    };

    @Override
    public void onRefresh()
    {
        loadContent();
    }

    /**
     * Only stores the provider and does not load. The next onStart, pull-to-refresh or broadcast
     * uses it. EventListFragment.setProvider, by contrast, reloads immediately.
     */
    public void setProvider(@Nullable ConversationProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // By onStart the view from onCreateView exists, so the view check in loadContent passes
        // here.
        loadContent();
    }

    public void onResume() {
        super.onResume();

        // Both actions lead to the same reload. No distinction is made between a content change
        // and an unread-count change.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("contentAvailabilityChanged");
        intentFilter.addAction("updatedUnreadMessageCount");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused fragment never reloads from
        // broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null provider is stored as is. After recreation it restores as null and nothing loads
        // until setProvider is called.
        outState.putSerializable("provider", provider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        // Declared final so the click listener below can capture it. It is also kept in the field,
        // because the load callbacks write results into it.
        final ConversationListAdapter adapter = new ConversationListAdapter(getActivity());
        this.adapter = adapter;

        conversationsListView = (ListView) view.findViewById(R.id.conversationsListView);
        conversationsListView.setAdapter(adapter);
        conversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = adapter.getItem(position);
                presentConversation(conversation);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // A restored provider overwrites any provider set through setProvider before the view was
        // created.
        if ( savedInstanceState != null )
        {
            provider = (ConversationProvider)savedInstanceState.getSerializable("provider");
        }

        return view;
    }

    @Override
    public void loadContent()
    {
        // The parameterless form always shows the loading message, including for broadcast and
        // pull-to-refresh reloads.
        loadContent(true);
    }

    public void loadContent(boolean showLoadingMessage)
    {
        if ( provider == null )
        {
            return;
        }

        // The callbacks below use swipeRefreshLayout and adapter, which are only assigned in
        // onCreateView. Loading before the view exists is therefore skipped.
        if ( this.getView() == null )
        {
            return;
        }

        if ( showLoadingMessage )
        {
            showLoadingMessage();
        }

        provider.getConversations(getActivity(), false, new ConversationProvider.GetConversationsListener() {
            @Override
            public void onSuccess() {
                throw new NotImplementedError(); // This should never happen...
            }

            @Override
            public void onSuccess(Provider.ResultSet resultSet) {
                hideLoadingMessage();
                // Stops the refresh spinner whether or not the load was started by a swipe.
                swipeRefreshLayout.setRefreshing(false);
                adapter.setResultSet(resultSet);
            }

            @Override
            public void onFailure(Provider.Error error) {
                showError(error, provider);
                // The spinner is stopped on failure too, so a failed pull-to-refresh does not spin
                // indefinitely.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void presentConversation(Conversation conversation)
    {
        // The current provider is passed along with the conversation, so the detail fragment uses
        // the same source as this list.
        ConversationFragment.Content content = ConversationFragment.Content.showConversationContent(conversation, provider);

        // Show the main content
        ConversationFragment fragment = new ConversationFragment();
        fragment.setContent(content);
        // The fragment is added over detailFrameLayout with a tag such as "conversation_42" for
        // canonical ID 42. The back stack is not cleared first, unlike the document and event
        // lists, so repeated taps stack conversations and Back pops them one at a time.
        getFragmentManager().beginTransaction().add(R.id.detailFrameLayout,
                fragment,
                "conversation_" + conversation.getCanonicalID()).addToBackStack(null).commit();
    }
}
