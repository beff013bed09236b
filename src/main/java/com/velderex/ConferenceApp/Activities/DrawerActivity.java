/*
 * Shared base for the tab activities. onCreate lays out the drawer, its toggle and a
 * TabListAdapter over the configured tabs, plus a back-stack listener that keeps only the topmost
 * page visible. Subclasses call super.onCreate first and then setMasterFragment on first creation.
 * Fragments put their detail pages in the frame named by getContentFragmentFrameLayoutResourceID.
 * While the activity is resumed, an "updatedUnreadMessageCount" local broadcast redraws the drawer
 * so the conversations row shows App.unreadMessagesCount. handleURL routes reset-password links to
 * the first LoginProvider's password dialog.
 */
package com.velderex.ConferenceApp.Activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition.TabDefinition;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.R;

import java.util.List;

/**
 * Base of the app's activities: shows the tab's fragment in masterFrameLayout, the details that
 * fragments open in detailFrameLayout on top of it, and a drawer listing the tabs.
 */
public class DrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TabListAdapter drawerListAdapter;

    /**
     * Registered only from onResume to onPause, so broadcasts sent while paused are missed; the
     * refreshMenu call in onResume makes up for them.
     */
    private BroadcastReceiver unreadMessageCountBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // The title extra is optional; without it the activity keeps its default title.
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        // The listener lets the toggle's indicator follow the drawer as it slides.
        drawerLayout.addDrawerListener(drawerToggle);
        // The up button shows the toggle's indicator, and its taps reach onOptionsItemSelected,
        // which hands them to the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is the list Configuration caches, so a clicked position indexes the same tab the
        // adapter drew.
        final List<TabDefinition> tabDefinitions = Configuration.getInstance().getTabDefinitions(this);
        drawerListAdapter = new TabListAdapter(this, tabDefinitions, false);
        ListView drawerListView = (ListView) findViewById(R.id.drawerListView);
        drawerListView.setAdapter(drawerListAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed before the tab's activity is started. A new activity is
                // started on every click, including a click on the current tab.
                drawerLayout.closeDrawers();
                startActivity(tabDefinitions.get(position).createIntent(DrawerActivity.this));
            }
        });

        // Only the topmost fragment is visible: fragment layouts have no background of their own
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Visibility is recomputed from the children of detailFrameLayout. For example,
                // with two detail pages the master frame and child 0 are INVISIBLE and child 1 is
                // VISIBLE; after both are popped, count is 0 and the master frame shows again.
                ViewGroup detailFrameLayout = (ViewGroup) findViewById(R.id.detailFrameLayout);
                int count = detailFrameLayout.getChildCount();
                findViewById(R.id.masterFrameLayout).setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
                for (int i = 0; i < count; i++) {
                    detailFrameLayout.getChildAt(i).setVisibility(i == count - 1 ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state restore makes the toggle indicator match whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches up on counts that changed while the receiver was unregistered.
        refreshMenu();
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadMessageCountBroadcastReceiver,
                new IntentFilter("updatedUnreadMessageCount"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadMessageCountBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; every other item goes
        // to the superclass.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the tab's own fragment (on recreation the fragment manager restores it instead).
     */
    protected void setMasterFragment(Fragment fragment) {
        // The fragment is added without the back stack, so Back never removes it. The commit runs
        // asynchronously, so the fragment is attached only later unless pending transactions are
        // executed.
        getFragmentManager().beginTransaction().add(R.id.masterFrameLayout, fragment).commit();
    }

    /**
     * Redraws the drawer, e.g. for a new unread message count.
     */
    public void refreshMenu() {
        // getView reads App.unreadMessagesCount afresh, so a redraw is enough to show a new count.
        drawerListAdapter.notifyDataSetChanged();
    }

    /**
     * The frame that fragments add content pages to.
     */
    public int getContentFragmentFrameLayoutResourceID() {
        // Detail pages go in this frame so the back-stack listener can hide the master frame
        // behind them.
        return R.id.detailFrameLayout;
    }

    /**
     * Handles the app-scheme URLs that WebViewFragment leaves to the activity:
     * "<url_scheme>://resetpassword?reset_password_token=TOKEN" asks for a new password.
     */
    public void handleURL(String url) {
        // Uri.getHost and getQueryParameter return null when the part is missing. The host is
        // matched ignoring case, and tabs are scanned in configuration order, so the first tab
        // with a LoginProvider gets the token. A URL with any other host, with no token, or with
        // no such tab only logs the warning.
        Uri uri = Uri.parse(url);
        String resetPasswordToken = uri.getQueryParameter("reset_password_token");

        if ("resetpassword".equalsIgnoreCase(uri.getHost()) && resetPasswordToken != null) {
            for (TabDefinition tabDefinition : Configuration.getInstance().getTabDefinitions(this)) {
                if (tabDefinition.getContentItem().getProvider() instanceof LoginProvider) {
                    LoginProvider loginProvider = (LoginProvider) tabDefinition.getContentItem().getProvider();
                    loginProvider.showChangePasswordDialog(this, ChangePasswordDialog.ChangePasswordContext.RESET, resetPasswordToken);
                    return;
                }
            }
        }

        Log.w(App.DEBUG_TAG, "Unable to handle URL " + url);
    }

    /**
     * Lists tabs with their icon (and description, if asked); the conversations tab shows the
     * unread count.
     */
    public static class TabListAdapter extends BaseAdapter {
        private Context context;
        private List<TabDefinition> tabDefinitions;
        /**
         * True on the home screen and false in the drawer, where rows show only the unread count.
         */
        private boolean showDescriptions;

        public TabListAdapter(Context context, List<TabDefinition> tabDefinitions, boolean showDescriptions) {
            this.context = context;
            this.tabDefinitions = tabDefinitions;
            this.showDescriptions = showDescriptions;
        }

        @Override
        public int getCount() {
            return tabDefinitions.size();
        }

        @Override
        public TabDefinition getItem(int position) {
            return tabDefinitions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, and every field is set again below, so no stale text or
            // visibility survives.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.activity_tab_list_item, parent, false);
            }
            TabDefinition tabDefinition = getItem(position);
            Configuration configuration = Configuration.getInstance();

            TextView iconTextView = (TextView) view.findViewById(R.id.iconTextView);
            // The icon text is a glyph that renders only in the icon typeface.
            iconTextView.setTypeface(configuration.getIconTypeface(context));
            iconTextView.setText(tabDefinition.getImage());

            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            titleTextView.setTypeface(configuration.getMediumTypeface(context));
            titleTextView.setText(tabDefinition.getTitle());

            // The unread count overrides the description for the conversations tab even in the
            // drawer: with showDescriptions true and 3 unread messages, the row shows "3 ongelezen
            // berichten" instead of the description.
            String detail = showDescriptions ? tabDefinition.getDescription() : null;
            if (tabDefinition.getContentItem().getContentType() == TabDefinition.ContentItem.ContentType.CONVERSATIONS && App.unreadMessagesCount > 0) {
                detail = App.unreadMessagesCount == 1 ? "1 ongelezen bericht" : App.unreadMessagesCount + " ongelezen berichten";
            }
            TextView detailTextView = (TextView) view.findViewById(R.id.detailTextView);
            detailTextView.setTypeface(configuration.getRegularTypeface(context));
            detailTextView.setText(detail);
            // The detail line is hidden when it has no text, such as drawer rows with no count or
            // an empty description.
            detailTextView.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);

            return view;
        }
    }
}
