/*
 * Backs a spinner of user group filters. The first entry stands for all user groups and is
 * followed by one entry per filter item, so every real item sits one position after its index in
 * the list.
 */
package com.velderex.ConferenceApp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class UserGroupAdapter extends BaseAdapter {
    private Context context;
    ArrayList<UserGroupFilterCollectionItem> userGroupFilterCollection;

    public UserGroupAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        if (this.userGroupFilterCollection == null) {
            // The all entry is present even with no list, so the count is never below one.
            return 1;
        }
        return this.userGroupFilterCollection.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Position 0 is the all entry and has no model object, so null stands for it; with no list
        // set, every position returns null.
        if (i == 0 || this.userGroupFilterCollection == null) {
            return null;
        }
        // Shifts back by one, so position 3 returns list index 2.
        return this.userGroupFilterCollection.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Uses the platform spinner dropdown row, whose single TextView has id text1.
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }

        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        if (i == 0) {
            tv.setText(R.string.all_user_groups);
        } else {
            tv.setText(this.userGroupFilterCollection.get(i - 1).getTitle());
        }

        return view;
    }

    public void setUserGroupFilterCollection(ArrayList<UserGroupFilterCollectionItem> userGroupFilterCollection) {
        this.userGroupFilterCollection = userGroupFilterCollection;
        notifyDataSetChanged();
    }

    public ArrayList<UserGroupFilterCollectionItem> getUserGroupFilterCollection() {
        // Returns the list that was given to the setter, not a copy.
        return this.userGroupFilterCollection;
    }
}
