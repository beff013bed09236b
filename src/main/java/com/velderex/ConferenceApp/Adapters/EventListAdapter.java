/*
 * Adapter behind the event list: setResultSet replaces its list with a copy of a result set's
 * events and redraws it. getView binds each event's title and formatted date into recycled rows of
 * the news item layout, using a holder to keep the lookups.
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
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * Flat list of the events of a result set, in the order the server gave them.
 */
public class EventListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list starts empty, so the list view has no rows before the first result set.
     */
    private ArrayList<Event> events = new ArrayList<>();

    public EventListAdapter(Activity context) {
        this.context = context;
    }

    public void setResultSet(Provider.ResultSet resultSet) {
        // The adapter copies the list, so it is unaffected by later changes to the result set
        // until setResultSet is called again.
        this.events = new ArrayList<>(resultSet.getEvents());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The news item layout is shared with other lists: firstLine holds the title and timeLine
        // the date. The holder avoids a findViewById call on each bind.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.news_item_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.firstLine);
            holder.dateTextView = (TextView) view.findViewById(R.id.timeLine);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Event event = getItem(position);
        holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        holder.titleTextView.setText(event.getTitle());
        holder.dateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        // The pattern gives the full weekday name, the day without padding, the full month name,
        // the four-digit year and a 24-hour time.
        holder.dateTextView.setText(android.text.format.DateFormat.format("EEEE, d MMMM yyyy HH:mm", event.getDate()));

        return view;
    }

    private static class ViewHolder {
        TextView titleTextView;
        TextView dateTextView;
    }
}
