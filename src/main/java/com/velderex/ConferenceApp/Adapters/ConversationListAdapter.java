/*
 * Adapter behind the conversation list: setResultSet replaces its list with a copy of a result
 * set's conversations and triggers a redraw. getView binds each conversation's title and a Dutch
 * unread-messages line into recycled rows of the news item layout.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * Flat list of the conversations of a result set, in the order the server gave them.
 */
public class ConversationListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list starts empty, so the list view shows no rows until the first result set arrives.
     */
    private ArrayList<Conversation> conversations = new ArrayList<>();

    public ConversationListAdapter(Activity context) {
        this.context = context;
    }

    public void setResultSet(Provider.ResultSet resultSet) {
        // The adapter copies the list, so later changes to the result set's list do not reach the
        // adapter until setResultSet is called again.
        this.conversations = new ArrayList<>(resultSet.getConversations());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Conversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The news item layout is reused: firstLine holds the title and timeLine the unread line.
        // The holder saves repeated findViewById calls when rows are recycled.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.news_item_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.firstLine);
            holder.detailTextView = (TextView) view.findViewById(R.id.timeLine);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Conversation conversation = getItem(position);
        // The typeface is set on every bind, which keeps recycled rows consistent.
        holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        holder.titleTextView.setText(conversation.getTitle());
        holder.detailTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        int unreadMessagesCount = conversation.getUnreadMessagesCount();
        // 0 gives "Geen ongelezen berichten", 1 gives the singular "1 ongelezen bericht", and 5
        // gives "5 ongelezen berichten".
        holder.detailTextView.setText(unreadMessagesCount == 0 ? "Geen ongelezen berichten"
                : unreadMessagesCount == 1 ? "1 ongelezen bericht" : unreadMessagesCount + " ongelezen berichten");

        return view;
    }

    private static class ViewHolder {
        TextView titleTextView;
        TextView detailTextView;
    }
}
