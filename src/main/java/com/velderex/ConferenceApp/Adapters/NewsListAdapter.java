/*
 * Feeds a list view with one flat list of mixed news rows, read from a provider result set: push
 * notifications, then news items, then newsletter issues. setContent stores the result set and
 * calls updateItems, which rebuilds the items list and notifies the view. getView then picks a
 * layout for each item class and fills in a title and a date. The view type numbers from
 * getItemViewType must stay in step with getViewTypeCount, so that recycled rows always come back
 * with the layout their branch expects.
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
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {
    /**
     * Rebuilt from scratch by updateItems; the positions passed to the adapter methods index into
     * this list.
     */
    private ArrayList<Item> items = new ArrayList<>();
    private Context context;
    /**
     * Kept so updateItems can rebuild the rows later; it is null until setContent is called, and a
     * null result set gives an empty list.
     */
    private Provider.ResultSet resultSet;

    public NewsListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        // Three layouts, one per item class; the list view keeps a separate recycle pool per type,
        // so a row's convertView always has the layout inflated for that type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // A push notification is type 0, a news item is type 1 and a newsletter issue is type 2;
        // any other Item class gets -1.
        Item item = this.items.get(position);
        if (item instanceof PushNotification) {
            return 0;
        } else if (item instanceof NewsItem) {
            return 1;
        } else if (item instanceof NewsletterIssue) {
            return 2;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever updateItems rebuilds the list.
        return i;
    }

    /**
     * PushNotification, NewsItem and NewsletterIssue must implement this type to be added to
     * items.
     */
    public interface Item {
        // Nothing here, just using to tag items
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Item item = (Item)getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (item instanceof PushNotification) {
            final PushNotification pushNotification = (PushNotification)item;
            // A recycled view is reused as it is; it came from the same type pool, so it already
            // has this layout.
            if (view == null) {
                view = inflater.inflate(R.layout.push_notification_list_item, viewGroup, false);
            }

            PushNotificationViewHolder holder = new PushNotificationViewHolder();
            holder.titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            holder.dateTextView = (TextView)view.findViewById(R.id.dateTextView);
            view.setTag(holder);

            holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            holder.titleTextView.setText(pushNotification.getTitle());
            holder.dateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            // Shows the full weekday name, day of month, full month name and four-digit year, then
            // hour (0-23) and minute.
            holder.dateTextView.setText(android.text.format.DateFormat.format("EEEE, d MMMM yyyy HH:mm", pushNotification.getDate()));
        }
        if (item instanceof NewsItem) {
            final NewsItem newsItem = (NewsItem)item;
            if (view == null) {
                view = inflater.inflate(R.layout.news_item_list_item, viewGroup, false);
            }

            NewsItemViewHolder holder = new NewsItemViewHolder();
            holder.titleTextView = (TextView)view.findViewById(R.id.firstLine);
            holder.dateTextView = (TextView)view.findViewById(R.id.timeLine);
            view.setTag(holder);

            holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            holder.titleTextView.setText(newsItem.getTitle());
            holder.dateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            holder.dateTextView.setText(android.text.format.DateFormat.format("EEEE, d MMMM yyyy HH:mm", newsItem.getPostTime()));
        }
        if (item instanceof NewsletterIssue) {
            final NewsletterIssue newsletterIssue = (NewsletterIssue)item;
            if (view == null) {
                view = inflater.inflate(R.layout.newsletter_issue_list_item, viewGroup, false);
            }

            NewsletterIssueViewHolder holder = new NewsletterIssueViewHolder();
            holder.titleTextView = (TextView)view.findViewById(R.id.firstLine);
            holder.dateTextView = (TextView)view.findViewById(R.id.timeLine);
            view.setTag(holder);

            holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            holder.titleTextView.setText(newsletterIssue.getTitle());
            holder.dateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            // Newsletter issues show no date; the text is still set so that a recycled row drops
            // any text it held before.
            holder.dateTextView.setText("");
        }
        return view;
    }

    public void setContent(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        updateItems();
    }

    public void updateItems() {
        // Clearing first means each call replaces the rows rather than appending to them.
        this.items.clear();

        if (this.resultSet != null) {
            // The order of these three loops fixes the display order: all push notifications, then
            // all news items, then all newsletter issues.
            for (PushNotification pushNotification : this.resultSet.getPushNotifications()) {
                this.items.add(pushNotification);
            }

            for (NewsItem newsItem : this.resultSet.getNewsItems()) {
                this.items.add(newsItem);
            }

            for (NewsletterIssue newsletterIssue : this.resultSet.getNewsletterIssues()) {
                this.items.add(newsletterIssue);
            }
        }

        // Called even when the result set is null, so the list view redraws empty.
        notifyDataSetChanged();
    }

    private static class PushNotificationViewHolder {
        TextView titleTextView;
        TextView dateTextView;
    }

    private static class NewsItemViewHolder {
        TextView titleTextView;
        TextView dateTextView;
    }

    private static class NewsletterIssueViewHolder {
        TextView titleTextView;
        TextView dateTextView;
    }
}
