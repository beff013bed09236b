/*
 * Runs the text typed into the search box against every configured search source and shows the
 * combined results, one result slot per source. The lists searchSources, searchRequests and
 * resultSets share one index per source, and setSearchSources builds the last two to match the
 * first. loadContent therefore does nothing until setSearchSources has run and the view exists.
 * Typing triggers a search after a 400 ms pause, and pull-to-refresh forces a server refresh.
 * Tapping a result records a statistic, then opens a PDF or a detail web view. Sources whose local
 * database is missing instead produce a dialog that names the tabs to download it from.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.SearchProvider;
import com.velderex.ConferenceApp.Providers.StatisticProvider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * One slot per search source, at the same index as searchSources. A slot is null while its
	 * search is pending or has failed, and onSuccess replaces it in place.
	 */
	@NonNull
	ArrayList<Provider.ResultSet> resultSets = new ArrayList<>();
	@Nullable
	ArrayList<ConfigurationDefinition.SearchSource> searchSources;
	/**
	 * Request in flight for each source index, or null if none was started; kept so the next
	 * search can cancel stale ones.
	 */
	@Nullable
	private ArrayList<Provider.Request> searchRequests;
	/**
	 * Debounce timer, replaced on every keystroke.
	 */
	@Nullable
	private CountDownTimer reloadAfterSearchStringChangedTimer;

	private SwipeRefreshLayout swipeRefreshLayout;
	private SearchView searchView;
	private SearchListAdapter searchListAdapter;
	private ListView listView;
	private AlertDialog alertDialog;
	private StatisticProvider statisticProvider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_search, container, false);
		searchView = view.findViewById(R.id.searchView);
		// start the search once the user stops typing
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submitting only hides the keyboard, because the text-change debounce already
				// starts the search; returning true marks the event as handled.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// reload search results if no key has been pressed for 400ms
				if (reloadAfterSearchStringChangedTimer != null) {
					reloadAfterSearchStringChangedTimer.cancel();
				}
				// Interval and duration are equal, so onTick does nothing useful and onFinish runs
				// once. Each keystroke cancels the previous timer, so typing "abc" quickly starts
				// one search, not three, and it uses cached data.
				reloadAfterSearchStringChangedTimer = new CountDownTimer(400, 400) {
					@Override
					public void onTick(long l) { }
					@Override
					public void onFinish() {
						loadContent(true, false);
					}
				}.start();
				return true;
			}
		});

		// set the search text field to the regular font
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView searchPlateTextView = searchView.findViewById(searchPlateId);
		searchPlateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(getActivity()));

		// Can be null; it is checked before any statistic is recorded.
		statisticProvider = Configuration.getInstance().getStatisticProvider(getActivity().getApplicationContext());
		swipeRefreshLayout = view.findViewById(R.id.container);
		swipeRefreshLayout.setOnRefreshListener(this);
		searchListAdapter = new SearchListAdapter(getActivity());
		listView = view.findViewById(R.id.listView);
		listView.setAdapter(searchListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Only Document, ProgramItem and Contact items lead anywhere; any other item
				// returns before a statistic is recorded.
				SearchListAdapter.Item itemAtIndex = (SearchListAdapter.Item) searchListAdapter.getItem(i);
				WebViewFragment.Content content;
				int canonicalID;
				Document.Category category;
				int categoryID;
				String categoryName;
				String action;
				if (itemAtIndex instanceof Document) {
					Document document = (Document) itemAtIndex;
					content = WebViewFragment.Content.showDocumentContent(document);
					// Only the first category is used for the statistic; a document without one is
					// recorded with category ID 0 and an empty title. A contact is expected to have
					// at least one category.
					canonicalID = document.getCanonicalID();
					action = document.getDocumentType();
					if (document.getCategories().size() > 0) {
						category = document.getCategories().get(0);
						categoryID = category.getCanonicalID();
						categoryName = category.getTitle();
					} else {
						categoryID = 0;
						categoryName = "";
					}
				} else if (itemAtIndex instanceof ProgramItem) {
					ProgramItem programItem = (ProgramItem) itemAtIndex;
					canonicalID = programItem.getCanonicalID();
					action = programItem.getType();
					categoryID = programItem.getProgramItemSection().getCanonicalID();
					categoryName = programItem.getProgramItemSection().getTitle();
					content = WebViewFragment.Content.showScheduleItemContent(programItem);
				} else if (itemAtIndex instanceof Contact) {
					Contact contact = (Contact) itemAtIndex;
					canonicalID = contact.getCanonicalID();
					action = "contact";
					categoryID = contact.getCategories().get(0).getCanonicalID();
					categoryName = contact.getCategories().get(0).getName();
					content = WebViewFragment.Content.showContactContent(contact);
				} else {
					return;
				}

				// save statistic
				if (statisticProvider != null) {
					// Fire and forget: a failure is only logged, and opening the item does not
					// wait for the result.
					statisticProvider.recordStatistic(getActivity(), canonicalID, "search tab", action, categoryID, "", categoryName, new StatisticProvider.RecordStatisticListener() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure(Provider.Error error) {
							Log.d("Error", "onFailure at saving a statistic: " + error.getMessage());
						}
					});
				}

				if (content == null) {
					Log.e(App.DEBUG_TAG, "Error: unable to create webview content for item " + itemAtIndex.toString());
				}
				// PDF documents go to App.loadPDF; everything else opens in the detail pane.
				if (content.getDocument() != null && content.getDocument().getContentURL().endsWith(".pdf")) {
					((App)getActivity().getApplicationContext()).loadPDF(getActivity(), content.getDocument().getContentURL());
				} else {
					final FragmentManager fragmentManager = getFragmentManager();
					// Empties the back stack first, so the detail pane holds only this item and
					// Back does not step through earlier results.
					while (fragmentManager.getBackStackEntryCount() > 0) {
						fragmentManager.popBackStackImmediate();
					}
					WebViewFragment webViewFragment = new WebViewFragment();
					webViewFragment.setContent(content);
					fragmentManager
							.beginTransaction()
							.replace(R.id.detailFrameLayout, webViewFragment)
							.addToBackStack(null)
							.commit();
				}
			}
		});

		// getView() is still null inside onCreateView, so the loadContent called by
		// setSearchSources returns at its first check. Only the per-source lists are rebuilt here;
		// the search itself waits for a later call.
		if (savedInstanceState != null) {
			// restore state
			ArrayList<ConfigurationDefinition.SearchSource> sources = (ArrayList<ConfigurationDefinition.SearchSource>)savedInstanceState.getSerializable("searchSources");
			this.setSearchSources(sources);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save state
		outState.putSerializable("searchSources", searchSources);
	}

	@Override
	public View mainContentView() {
		return listView;
	}

	@Override
	public void loadContent() {
		loadContent(true, false);
	}

	/**
	 * Clears every result slot, then starts one search per source unless the trimmed query is
	 * shorter than 2 characters. forceRefreshFromServer is passed straight to each provider.
	 */
	public void loadContent(boolean showLoadingScreen, boolean forceRefreshFromServer) {
		HashMap<ConfigurationDefinition.SearchSource, String> searchSourcesWithoutDatabases = new HashMap<>();

		if (searchSources == null || this.getView() == null) {
			return;
		}

		// The adapter gets the sources back only in onSuccess, so the list stays empty until at
		// least one source answers.
		searchListAdapter.setSearchSources(null);
		// Relies on resultSets having exactly one slot per source, which setSearchSources
		// guarantees.
		for (int i = 0; i < searchSources.size(); i++) {
			resultSets.set(i, null);
		}
		searchListAdapter.setResultSets(resultSets);
		// Trimmed, so " a " counts as 1 character and does not search.
		String queryString = searchView.getQuery().toString().trim();
		// Results are cleared before this check, so shortening the query to one character empties
		// the list; searches still running are cancelled, so that they cannot fill it again.
		if (queryString.length() < 2) {
			for (Provider.Request searchRequest : searchRequests) {
				if (searchRequest != null) {
					searchRequest.cancel();
				}
			}
			swipeRefreshLayout.setRefreshing(false);
			return; // wait for at least 2 characters before we start searching
		}

		if (showLoadingScreen) {
			showLoadingMessage();
		}

		// Counts sources so that each request and result lands at its own source's index.
		int searchSourceIndex = 0;
		for (ConfigurationDefinition.SearchSource searchSource : searchSources) {
			SearchProvider searchProvider = searchSource.getProvider();
			Provider.Request previousRequest = null;
			if (searchSourceIndex < searchRequests.size()) {
				previousRequest = searchRequests.get(searchSourceIndex);
			}
			// Cancelled so that an answer to an older query cannot overwrite the slot after the
			// new query is sent.
			if (previousRequest != null) {
				previousRequest.cancel();
			}
			try {
				// The anonymous listener needs a final copy of the changing index.
				final int finalSearchSourceIndex = searchSourceIndex;
				Provider.Request request = searchProvider.search(getActivity(), forceRefreshFromServer, queryString, searchSource.getContentItems(), new SearchProvider.SearchListener() {
					@Override
					public void onSuccess(Provider.ResultSet resultSet) {
						// Each answering source refreshes the list with all slots, so results
						// appear source by source; sources that have not answered show nothing.
						hideLoadingMessage();
						swipeRefreshLayout.setRefreshing(false);
						resultSets.set(finalSearchSourceIndex, resultSet);
						searchListAdapter.setSearchSources(searchSources);
						searchListAdapter.setResultSets(resultSets);
					}

					@Override
					public void onFailure(Provider.Error error) {
						// The slot stays null, so this source adds nothing to the list.
						hideLoadingMessage();
						swipeRefreshLayout.setRefreshing(false);
						Log.e(App.DEBUG_TAG, "Error while searching: " + error.getMessage());
					}
				});
				// Kept so the next loadContent can cancel it.
				searchRequests.set(searchSourceIndex, request);
			} catch (SearchProvider.DatabaseNotFoundException e) {
				// find tabs that provide this database
				ArrayList<ConfigurationDefinition.TabDefinition> tabDefinitions = Configuration.getInstance().getTabDefinitions(getActivity());
				for (ConfigurationDefinition.TabDefinition tabDefinition : tabDefinitions) {
					ConfigurationDefinition.TabDefinition.ContentItem contentItem = tabDefinition.getContentItem();
					if (contentItem.getContentType() == ConfigurationDefinition.TabDefinition.ContentItem.ContentType.DOCUMENTS) {
						// Matches by identity first, then by equals on the item's provider and its
						// display modes' providers.
						if (contentItem.getProvider() == e.getLocalContentProvider() || contentItemHasProvider(contentItem, e.getLocalContentProvider())) {
							searchSourcesWithoutDatabases.put(searchSource, tabDefinition.getTitle());
						}
					}
				}
			}
			searchSourceIndex++;
		}

		if (!searchSourcesWithoutDatabases.isEmpty()) {
			// When no source searches, no answer will hide the loading message
			if (searchSourcesWithoutDatabases.size() == searchSources.size()) {
				hideLoadingMessage();
				swipeRefreshLayout.setRefreshing(false);
			}
			// Runs on every loadContent that meets a missing database, so the dialog can reappear
			// after each pause in typing.
			handleSearchSourcesWithoutDatabases(searchSourcesWithoutDatabases);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The dialog belongs to the activity, so it is dismissed here and rebuilt on the next
		// need.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh is the one path that forces data from the server.
		loadContent(true, true);
	}

	/**
	 * Reads searchSources.size(), so a non-null list is required. The old searchRequests list is
	 * replaced, and then a search is attempted.
	 */
	public void setSearchSources(@Nullable ArrayList<ConfigurationDefinition.SearchSource> searchSources) {
		this.searchSources = searchSources;
		searchRequests = new ArrayList<>(searchSources.size());
		resultSets.clear();
		for (int i = 0; i < searchSources.size(); i++) {
			// null means no request yet, so the first loadContent has nothing to cancel.
			searchRequests.add(null); // initialize array with nulls as requests
			resultSets.add(new Provider.ResultSet());
		}
		loadContent();
	}

	/**
	 * With one tab the message ends in "<title> tab."; with several tabs the titles are joined by
	 * ", " with " en " before the last. The order follows HashMap iteration, not source order.
	 */
	private void handleSearchSourcesWithoutDatabases(HashMap<ConfigurationDefinition.SearchSource, String> searchSourcesWithoutDatabases) {
		StringBuilder message = new StringBuilder();
		message.append("Om te kunnen zoeken zullen een aantal gegevens gedownload moeten worden. Download deze via de ");
		if (searchSourcesWithoutDatabases.size() > 1) {
			message.append("volgende tabs: ");
			int i = 0;
			for (String tabTitle : searchSourcesWithoutDatabases.values()) {
				if (i != 0) {
					// With titles A, B, C: at i=0 A is appended alone, at i=1 (2 != 3) ", B"
					// follows, and at i=2 (3 == 3) " en C" follows, giving "A, B en C".
					if (i + 1 == searchSourcesWithoutDatabases.size()) {
						message.append(" en ");
					} else {
						message.append(", ");
					}
				}
				message.append(tabTitle);
				i++;
			}
		} else {
			// Exactly one entry exists here, because the caller only calls this with a non-empty
			// map.
			message.append(searchSourcesWithoutDatabases.values().toArray()[0]);
			message.append(" tab.");
		}
		// Stored in alertDialog so onStop can dismiss it.
		alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
				.setTitle("Gegevens vereist")
				.setMessage(message.toString())
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * Uses equals, unlike the identity check in the caller. It checks the item's own provider,
	 * then the provider of each document display mode.
	 */
	private boolean contentItemHasProvider(ConfigurationDefinition.TabDefinition.ContentItem contentItem, Provider provider) {
		if (contentItem.getProvider() != null && contentItem.getProvider().equals(provider)) {
			return true;
		} else if (contentItem.getDocumentDisplayModes() != null) {
			for (Document.DisplayMode displayMode : contentItem.getDocumentDisplayModes()) {
				if (displayMode.getProvider().equals(provider)) {
					return true;
				}
			}
		}
		return false;
	}

}
