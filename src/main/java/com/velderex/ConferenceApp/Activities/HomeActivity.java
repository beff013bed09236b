/*
 * Home screen activity: it filters the configured tabs down to those not hidden from home, and
 * shows them with descriptions in a ListView placed straight into the master frame. Tapping a row
 * starts that tab's activity.
 */
package com.velderex.ConferenceApp.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * The launcher: lists the tabs that are not hidden from the home screen, each opening its tab.
 */
public class HomeActivity extends DrawerActivity {

    private TabListAdapter tabListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filtered list is captured by the click handler, so positions match the adapter's
        // rows and not the full tab list.
        final ArrayList<TabDefinition> tabDefinitions = new ArrayList<>();
        for (TabDefinition tabDefinition : Configuration.getInstance().getTabDefinitions(this)) {
            if (!tabDefinition.getHideInHomeTab()) {
                tabDefinitions.add(tabDefinition);
            }
        }

        tabListAdapter = new TabListAdapter(this, tabDefinitions, true);
        // A plain view rather than a fragment, so it is rebuilt on every onCreate. Because it sits
        // in the master frame, the back-stack listener hides it while detail pages are open.
        ListView tabsListView = new ListView(this);
        tabsListView.setAdapter(tabListAdapter);
        tabsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(tabDefinitions.get(position).createIntent(HomeActivity.this));
            }
        });
        ((FrameLayout) findViewById(R.id.masterFrameLayout)).addView(tabsListView);
    }

    @Override
    public void refreshMenu() {
        super.refreshMenu();
        tabListAdapter.notifyDataSetChanged();
    }
}
