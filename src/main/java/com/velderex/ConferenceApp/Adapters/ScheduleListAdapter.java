/*
 * Lists the schedule as collapsible sections: each section row is followed by its program items
 * only while that section is expanded. setContent stores a provider result set and
 * toggleSectionExpansion flips one section; both end in updateItems, which rebuilds the rows and
 * notifies the list view. Expansion state lives in a map keyed by each section's canonical ID and
 * outlives setContent. A section the user opened or closed therefore keeps that state when new
 * content arrives.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleListAdapter extends BaseAdapter {
    private ArrayList<Item> items = new ArrayList<>();
    private Context context;
    private Provider.ResultSet resultSet;
    /**
     * Maps a canonical ID to its expanded flag. An entry is made from isExpandedByDefault the
     * first time updateItems sees a section; after that, only toggleSectionExpansion changes it.
     */
    private HashMap<Integer, Boolean> sectionExpansionStatus = new HashMap<>();

    public ScheduleListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Section rows are type 0 and all other items are type 1, matching the two layouts getView
        // inflates.
        Item item = this.items.get(position);
        if (item instanceof ProgramItemSection) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id.
        return i;
    }

    public interface Item {
        // Nothing here, just using to tag items
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Item item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (item instanceof ProgramItemSection) {
            final ProgramItemSection programItemSection = (ProgramItemSection)item;
            if (view == null) {
                view = inflater.inflate(R.layout.program_item_section_list_item, viewGroup, false);
            }

            ProgramItemSectionViewHolder holder = new ProgramItemSectionViewHolder();
            holder.titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            holder.expandedStatusImageView = (ImageView)view.findViewById(R.id.expandedStatusImageView);
            view.setTag(holder);

            holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            holder.titleTextView.setText(programItemSection.getTitle());
            // Reads the flag that updateItems stored for this section, so this row must come from
            // a list that updateItems built.
            Boolean isExpanded = this.sectionExpansionStatus.get(programItemSection.getCanonicalID());
            // Expanded sections show the collapse image and collapsed sections show the expand
            // image.
            if (isExpanded) {
                holder.expandedStatusImageView.setImageResource(R.drawable.collapse);
            } else {
                holder.expandedStatusImageView.setImageResource(R.drawable.expand);
            }
        } else if (item instanceof ProgramItem) {
            final ProgramItem programItem = (ProgramItem)item;
            if (view == null) {
                view = inflater.inflate(R.layout.program_item_list_item, viewGroup, false);
            }

            ProgramItemViewHolder holder = new ProgramItemViewHolder();
            holder.colorView = view.findViewById(R.id.colorView);
            holder.startsAtTextView = (TextView)view.findViewById(R.id.startsAtTextView);
            holder.titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            view.setTag(holder);

            // The item type picks the colour bar: "text" is red, "session" is purple, and anything
            // else is blue.
            int colorID = 0;
            String type = programItem.getType();
            // type must be non-null; a null type throws here.
            if (type.equals("text")) {
                colorID = R.color.colorConferenceAppRed;
            } else if (type.equals("session")) {
                colorID = R.color.colorConferenceAppPurple;
            } else {
                colorID = R.color.colorConferenceAppBlue;
            }
            holder.colorView.setBackgroundColor(this.context.getResources().getColor(colorID));

            // Hidden times set the start time view to GONE so it takes no space. Otherwise the
            // view is made visible again, which matters for a recycled row that had it hidden.
            if (!programItem.getHideDateTime()) {
                holder.startsAtTextView.setText(android.text.format.DateFormat.format("kk:mm", programItem.getDate()));
                holder.startsAtTextView.setVisibility(View.VISIBLE);
            } else {
                holder.startsAtTextView.setVisibility(View.GONE);
            }

            holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
            holder.titleTextView.setText(programItem.getTitle());
        }
        return view;
    }

    public void toggleSectionExpansion(ProgramItemSection programItemSection) {
        int identifier = programItemSection.getCanonicalID();
        // Flips the stored flag and rebuilds. The section must already have an entry, which
        // updateItems makes the first time it lists that section.
        this.sectionExpansionStatus.put(identifier, !this.sectionExpansionStatus.get(identifier));
        this.updateItems();
    }

    public void setContent(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        this.updateItems();
    }

    public void updateItems() {
        // The result set must be set first through setContent, because this method reads it
        // without a null check.
        this.items.clear();
        for (ProgramItemSection programItemSection : this.resultSet.getProgramItemSections()) {
            this.items.add(programItemSection);

            // Only a section seen for the first time takes its default; an existing entry wins, so
            // user toggles survive later rebuilds.
            if (!this.sectionExpansionStatus.containsKey(programItemSection.getCanonicalID())) {
                this.sectionExpansionStatus.put(programItemSection.getCanonicalID(), programItemSection.isExpandedByDefault());
            }
            boolean isExpanded = this.sectionExpansionStatus.get(programItemSection.getCanonicalID());
            if (isExpanded) {
                for (ProgramItem programItem : this.resultSet.getProgramItems()) {
                    // Items are matched to a section by reference, so they must hold the very
                    // section object from this same result set. Each expanded section scans all
                    // program items, so the cost grows with the number of sections times the
                    // number of items.
                    if (programItem.getProgramItemSection() == programItemSection) {
                        this.items.add(programItem);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    private static class ProgramItemSectionViewHolder {
        TextView titleTextView;
        ImageView expandedStatusImageView;
    }

    private static class ProgramItemViewHolder {
        View colorView;
        TextView startsAtTextView;
        TextView titleTextView;
    }
}
