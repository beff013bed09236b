/*
 * Lists documents for one of several display modes and lets the user switch between a categorized
 * and an alphabetic order. Each display mode supplies its own DocumentProvider, document type and
 * title, and is chosen through a tab strip. setDisplayModes is what enables loading: it stores the
 * modes, rebuilds the tabs and loads. loadContent bails out while the mode list is empty or no tab
 * is selected. Tapping a category row toggles its expansion. Tapping a document records a
 * statistic, then opens PDFs through App.loadPDF, or other content in a WebViewFragment after
 * emptying the back stack. The display modes survive recreation through the saved-state bundle.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Adapters.DocumentListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.DocumentProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class DocumentListFragment extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener
{
    private DocumentListAdapter documentListAdapter;
    private ListView documentsListView;

    /**
     * A null or empty list means nothing loads. Indices match tab positions, because
     * updateDisplayModes adds one tab per mode in list order.
     */
    @Nullable
    ArrayList<Document.DisplayMode> displayModes;
    /**
     * Both menu items are assigned in onCreateOptionsMenu and are null before it runs.
     * updateDisplayOrder checks for that.
     */
    private MenuItem orderCategorizedMenuItem;
    private MenuItem orderAlphabeticMenuItem;
    private TabLayout displayModeTabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    @Nullable
    private StatisticProvider statisticProvider;
    /**
     * Holds "category" or "alphabetic", following the adapter's display order. It is sent as a
     * field of every recorded statistic.
     */
    String selectedTab = "";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            loadContent();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called, so the order menu items and the
        // tabs built there would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        documentListAdapter = new DocumentListAdapter(getActivity());
        final View view = inflater.inflate(R.layout.fragment_document_list, container, false);
        statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());

        // Interaction with segmented control
        displayModeTabLayout = (TabLayout)view.findViewById(R.id.displayModeTabLayout);
        // Selecting a tab reloads for the mode at the new tab position. Reselecting the current
        // tab does nothing.
        displayModeTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                loadContent();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        // Interaction with list view
        documentsListView = (ListView) view.findViewById(R.id.documentsListView);
        documentsListView.setAdapter(documentListAdapter);
        documentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows are either categories or documents. Any other item type is ignored.
                DocumentListAdapter.Item item = (DocumentListAdapter.Item)parent.getItemAtPosition(position);
                if (item instanceof Document.Category)
                {
                    Document.Category category = (Document.Category)item;
                    // Expanding or collapsing a category only changes the adapter and does not
                    // reload from the provider.
                    documentListAdapter.toggleCategoryExpansion(category);
                } else if (item instanceof Document)
                {
                    final Document document = (Document) item;

                    final Document.Category category;
                    final int documentCategoryID;
                    // Only the first category is reported. A document with no categories is
                    // reported with category ID 0 and an empty title.
                    if (document.getCategories().size() > 0) {
                        category = document.getCategories().get(0);
                        documentCategoryID = category.getCanonicalID();
                    } else {
                        category = null;
                        documentCategoryID = 0;
                    }

                    // Statistic recording
                    if ( statisticProvider != null )
                    {
                        // The result only matters on failure, where it is logged. Opening the
                        // document below does not wait for this call.
                        statisticProvider.recordStatistic(getActivity(), document.getCanonicalID(), "protocol tab",
                                document.getDocumentType(), documentCategoryID, selectedTab, category != null ?
                                category.getTitle() : "", new StatisticProvider.RecordStatisticListener()
                        {
                            @Override
                            public void onSuccess()
                            {

                            }

                            @Override
                            public void onFailure(Provider.Error error)
                            {
                                Log.d("Error","onFailure at saving a statistic: "+error.getMessage());
                            }
                        });
                    }

                    // Handle pdfs as a special case
                    if ( document.getContentURL().toLowerCase().endsWith(".pdf") )
                    {
                        App application = (App)getActivity().getApplicationContext();
                        application.loadPDF(getActivity(), document.getContentURL());
                    } else
                    {
                        // Load the document in WebView
                        FragmentManager fragmentManager = getFragmentManager();
                        // popBackStackImmediate pops synchronously, so the count drops on each
                        // pass. The loop empties the whole back stack, leaving only the new
                        // WebViewFragment as the single Back step.
                        while (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStackImmediate();
                        }

                        WebViewFragment fragment = new WebViewFragment();
                        fragment.setContent(WebViewFragment.Content.showDocumentContent(document));
                        fragmentManager.beginTransaction().add(R.id.detailFrameLayout, fragment)
                                .addToBackStack(null).commit();
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        if ( savedInstanceState != null )
        {
            // Restoring here, before updateDisplayOrder and loadContent, means a recreated
            // fragment has its modes back before its first load.
            displayModes = (ArrayList<Document.DisplayMode>) savedInstanceState.getSerializable("documentDisplayModes");
        }
        // Returns without effect if the menu has not been created yet. onCreateOptionsMenu calls
        // it again once the items exist.
        updateDisplayOrder(); // Before loadContent() is called for the first time

        // On a restore, the tabs are not rebuilt until onCreateOptionsMenu runs. Until then the
        // selected tab position is negative, and this call returns at that check.
        loadContent();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Add menu items
        inflater.inflate(R.menu.display_order, menu);

        // These references are compared by identity in onOptionsItemSelected.
        orderCategorizedMenuItem = menu.findItem(R.id.action_categorized);
        orderAlphabeticMenuItem = menu.findItem(R.id.action_alphabetic);

        // Update display order
        updateDisplayOrder();

        // Update the display modes
        updateDisplayModes();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads on every start, so content refreshes when the fragment becomes visible again.
        loadContent();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only contentAvailabilityChanged is listened for here. The unread-count action used by
        // the conversation list does not reload documents.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("contentAvailabilityChanged"));
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A null list is stored as is and restores as null, which leaves the list empty until
        // setDisplayModes is called.
        outState.putSerializable("documentDisplayModes", displayModes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each order item sets the adapter's order, updates the icons and selectedTab, then
        // reloads with the new order.
        if ( item == orderCategorizedMenuItem )
        {
            documentListAdapter.setDisplayOrder(DocumentListAdapter.DisplayOrder.CATEGORIZED);
            updateDisplayOrder();
            loadContent();
        } else if ( item == orderAlphabeticMenuItem )
        {
            documentListAdapter.setDisplayOrder(DocumentListAdapter.DisplayOrder.ALPHABETIC);
            updateDisplayOrder();
            loadContent();
        }

        // The superclass result is returned even when one of the two items was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View mainContentView()
    {
        // The view is looked up through the activity rather than this fragment's own view.
        return getActivity().findViewById(R.id.documentsListView);
    }

    @Override
    public void loadContent()
    {
        loadContent(true, false);
    }

    /**
     * force is passed unchanged to the provider. Only onRefresh passes true.
     */
    public void loadContent(boolean showLoadingMessage, boolean force)
    {
        if ( this.getView() == null )
        {
            return;
        }

        // The spinner is stopped before returning, so a pull-to-refresh with no modes does not
        // spin indefinitely.
        if ( displayModes == null || displayModes.size() <= 0)
        {
            // Setting displayModes is really the way we indicate that we want content to be loaded
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if ( displayModeTabLayout == null || displayModeTabLayout.getSelectedTabPosition() < 0 )
        {
            // We don't really have content either... but we COULD if we had somehow gotten
            // displayModes set, but didn't end up getting our segmented control set up. That
            // seems weird, though, and should really never happen.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if ( showLoadingMessage )
        {
            showLoadingMessage();
        }

        // selectedTab is recomputed here as well as in updateDisplayOrder, which returns early
        // before the menu exists. Statistics therefore always match the adapter's current order.
        if ( documentListAdapter.getDisplayOrder() == DocumentListAdapter.DisplayOrder.CATEGORIZED )
        {
            selectedTab = "category";
        } else {
            selectedTab = "alphabetic";
        }

        // The selected tab index picks the mode. For example, the second tab loads
        // displayModes.get(1) with that mode's provider and document type.
        final Document.DisplayMode displayMode = displayModes.get(displayModeTabLayout.getSelectedTabPosition());
        final DocumentProvider documentProvider = displayMode.getProvider();
        // One request fetches exactly one document type, the type of the selected mode.
        documentProvider.getDocuments(getActivity(), force, new String[] { displayMode.getDocumentType() },
                new DocumentProvider.GetDocumentsListener()
                {

                    @Override
                    public void onSuccess(Provider.ResultSet resultSet) {
                    hideLoadingMessage();
                    swipeRefreshLayout.setRefreshing(false);
                    // The mode is passed along with the results so the adapter knows which mode
                    // they belong to.
                    documentListAdapter.setContent(resultSet, displayMode);
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        // The error is reported against the provider of the mode that failed.
                        showError(error, documentProvider);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh asks the provider to force the fetch, unlike the default loadContent().
        loadContent(true, true);
    }

    /**
     * Sets the icon of the active order to its selected variant and keeps selectedTab in step with
     * the order.
     */
    private void updateDisplayOrder()
    {
        // Has the user interface been initialized yet? If not, do nothing...
        if ( orderCategorizedMenuItem == null || orderAlphabeticMenuItem == null )
        {
            return;
        }

        // Update the menu items
        if ( documentListAdapter.getDisplayOrder() == DocumentListAdapter.DisplayOrder.CATEGORIZED )
        {
            orderCategorizedMenuItem.setIcon(R.drawable.order_categorized_selected);
            orderAlphabeticMenuItem.setIcon(R.drawable.order_alphabetic);
            selectedTab = "category";
        } else
        {
            orderCategorizedMenuItem.setIcon(R.drawable.order_categorized);
            orderAlphabeticMenuItem.setIcon(R.drawable.order_alphabetic_selected);
            selectedTab = "alphabetic";
        }
    }

    /**
     * Rebuilds the tab strip from displayModes. It hides the strip when there is nothing to choose
     * between.
     */
    private void updateDisplayModes()
    {
        // Has our user interface been initialized enough to do anything here?
        if ( displayModeTabLayout == null )
        {
            return;
        }

        // Update the segmented control
        displayModeTabLayout.removeAllTabs();

        // No display modes set yet: nothing to show
        if ( displayModes == null )
        {
            displayModeTabLayout.setVisibility(View.GONE);
            return;
        }

        boolean isFirst = true;
        for (Document.DisplayMode displayMode : displayModes) {
            TabLayout.Tab tab = displayModeTabLayout.newTab();
            tab.setText(displayMode.getTitle());
            // Only the first tab is added as selected, so the first mode is active after each
            // rebuild.
            displayModeTabLayout.addTab(tab, isFirst);
            isFirst = false;
        }

        // Programmatic UI. Sigh.
        ViewGroup tabLayout = (ViewGroup)displayModeTabLayout.getChildAt(0);
        for(int i = 0; i < tabLayout.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup)tabLayout.getChildAt(i);
            for(int j = 0; j < tab.getChildCount(); j++) {
                View tabChild = tab.getChildAt(j);
                if (tabChild instanceof TextView) {
                    ((TextView)tabChild).setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));
                }
            }
        }

        // Zero or one mode hides the strip, because there is no choice to offer. With an empty
        // list no tab is selected, so loadContent stays idle.
        if ( displayModes.size() <= 1 )
        {
            displayModeTabLayout.setVisibility(View.GONE);
        } else
        {
            displayModeTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the display modes
     * @param displayModes The display modes to set
     */
    public void setDisplayModes(@Nullable ArrayList<Document.DisplayMode> displayModes)
    {
        // Order matters here: the modes are stored, the tabs are rebuilt so a tab is selected, and
        // only then does loadContent run, so it passes its tab check.
        this.displayModes = displayModes;
        this.updateDisplayModes();
        loadContent();
    }
}
