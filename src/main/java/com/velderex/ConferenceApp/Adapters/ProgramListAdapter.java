/*
 * Shows programs grouped under category headers from a provider result set: for each category, one
 * header row that can't be selected, then every program that lists that category. setResultSet
 * stores the result set and calls notifyDataSetChanged. This class overrides that method to
 * rebuild the rows before passing the change on to the list view.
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
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class ProgramListAdapter extends BaseAdapter {
    private ArrayList<Item> items = new ArrayList<>();
    private Provider.ResultSet resultSet = null;
    private Context context;

    public ProgramListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        this.items.clear();

        if (this.resultSet != null) {
            for (Program.Category programCategory : this.resultSet.getProgramCategories()) {
                this.items.add(programCategory);

                for (Program program : this.resultSet.getPrograms()) {
                    if (program.getCategories().contains(programCategory)) {
                        this.items.add(program);
                    }
                }
            }
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Item getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            switch (getItemViewType(i)) {
            case 0:
                view = LayoutInflater.from(this.context).inflate(R.layout.program_category_list_item, viewGroup, false);
                break;
            case 1:
                view = LayoutInflater.from(this.context).inflate(R.layout.program_list_item, viewGroup, false);
                break;
            }
        }

        // Both layouts must contain a TextView with id title, because headers and programs both
        // fill it from Item.getTitle.
        TextView tv = (TextView)view.findViewById(R.id.title);
        tv.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
        tv.setText(this.getItem(i).getTitle());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Category headers (type 0) can't be selected or clicked; program rows can.
        if (getItemViewType(position) == 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Item item = this.items.get(position);
        if (item instanceof Program) {
            return 1;
        } else if (item instanceof Program.Category) {
            return 0;
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setResultSet(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public interface Item {
        String getTitle();
    }
}
