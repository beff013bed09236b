/*
 * Builds the search results list from two parallel lists paired by index: search sources from
 * configuration and provider result sets. setSearchSources and setResultSets each store their list
 * and call updateItems. updateItems gathers matches into titled sections in first-seen order and
 * flattens them into header rows and result rows for getView. Either list may arrive first; rows
 * appear only for sources that already have a result set.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search results grouped under headers, one for each document type label plus a "Programma" section
 * for program items and a "Personen" section for contacts; a section with no matches gets a
 * placeholder row.
 */
public class SearchListAdapter extends BaseAdapter {
    private ArrayList<Item> items = new ArrayList<>();
    private Context context;
    private ArrayList<Integer> expandedCategoryIDs = new ArrayList<>();
    /**
     * Starts empty, so updateItems yields no rows until sources are set; setting it to null also
     * yields no rows.
     */
    private ArrayList<ConfigurationDefinition.SearchSource> searchSources = new ArrayList<>();
    /**
     * Entry n holds the results for entry n of searchSources; this is null until setResultSets is
     * called.
     */
    private ArrayList<Provider.ResultSet> resultSets;

    /**
     * Every row, headers included, shows only this title. Documents, program items and contacts
     * from result sets must implement this type to be added to sections.
     */
    public interface Item {
        @NonNull String getTitle();
    }

    public SearchListAdapter(Activity context) {
        this.context = context;
    }

    /**
     * Placeholder row put under a header whose section gathered nothing; it uses the content
     * layout, not the header layout.
     */
    public static class NoResultsFoundItem implements Item {
        @NonNull
        @Override
        public String getTitle() {
            return "Geen resultaten gevonden";
        }
    }

    public static class Header implements Item {
        @NonNull String title;

        public Header(String title) {
            this.title = title;
        }

        @NonNull
        @Override
        public String getTitle() {
            return this.title;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = this.items.get(position);
        // Only headers are type 0; results and the placeholder share type 1.
        if (item instanceof Header) {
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
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Item item = (Item)getItem(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (item instanceof Header) {
            if (view == null) {
                view = inflater.inflate(R.layout.search_header_list_item, viewGroup, false);
            }
        } else {
            if (view == null) {
                view = inflater.inflate(R.layout.search_content_list_item, viewGroup, false);
            }
        }

        // Both layouts must hold a TextView with id titleTextView, since one holder type serves
        // both headers and results.
        ContentViewHolder holder = new ContentViewHolder();
        holder.titleTextView = (TextView)view.findViewById(R.id.titleTextView);
        view.setTag(holder);

        holder.titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));
        holder.titleTextView.setText(item.getTitle());

        return view;
    }

    public void setSearchSources(ArrayList<ConfigurationDefinition.SearchSource> searchSources) {
        this.searchSources = searchSources;
        updateItems();
    }

    public void setResultSets(ArrayList<Provider.ResultSet> resultSets) {
        this.resultSets = resultSets;
        updateItems();
    }

    public void updateItems() {
        ArrayList<String> sectionTitles = new ArrayList<>();
        HashMap<String, ArrayList<Item>> sectionItemsMap = new HashMap<>();

        this.items.clear();
        if (this.searchSources != null) {
            int resultSetIndex = 0;

            for (ConfigurationDefinition.SearchSource searchSource : this.searchSources) {
                // Stops at the first source with no matching result set: a null or too-short list,
                // or a null entry. With three sources and two result sets, only the first two
                // sources add sections, and the third source's section titles never appear.
                if (this.resultSets == null || this.resultSets.size() <= resultSetIndex) {
                    break;
                }

                Provider.ResultSet resultSet = this.resultSets.get(resultSetIndex);
                if (resultSet == null) {
                    break;
                }

                for (ConfigurationDefinition.SearchSource.ContentItem contentItem : searchSource.getContentItems()) {
                    // Each content item of a source adds its own sections. Results from different
                    // sources under the same section title land in one section.
                    switch (contentItem.getContentType()) {
                    case DOCUMENTS:
                        // Build list of sections
                        for (ConfigurationDefinition.SearchSource.ContentItem.DocumentType documentType : contentItem.getDocumentTypes()) {
                            // A section is made for every configured document type up front, so a
                            // type with no matching documents still shows a header with the
                            // placeholder.
                            String label = documentType.getLabel();
                            if (!sectionTitles.contains(label)) {
                                sectionTitles.add(label);
                                sectionItemsMap.put(label, new ArrayList<Item>());
                            }
                        }

                        // Fill list of sections with documents
                        for (Document document : resultSet.getDocuments()) {
                            for (ConfigurationDefinition.SearchSource.ContentItem.DocumentType documentType : contentItem.getDocumentTypes()) {
                                // Names match ignoring case, and the document goes into the
                                // section named by the type's label; a document matching no
                                // configured type is left out.
                                if (documentType.getName().equalsIgnoreCase(document.getDocumentType())) {
                                    ArrayList<Item> list = sectionItemsMap.get(documentType.getLabel());
                                    list.add(document);
                                }
                            }
                        }
                        break;
                    case PROGRAM_ITEMS:
                        if (!sectionTitles.contains("Programma")) {
                            sectionTitles.add("Programma");
                            sectionItemsMap.put("Programma", new ArrayList<Item>());
                        }

                        // All program items of the result set go into the Programma section
                        // without filtering.
                        sectionItemsMap.get("Programma").addAll(resultSet.getProgramItems());
                        break;
                    case CONTACTS:
                        if (!sectionTitles.contains("Personen")) {
                            sectionTitles.add("Personen");
                            sectionItemsMap.put("Personen", new ArrayList<Item>());
                        }

                        ArrayList<Item> list = sectionItemsMap.get("Personen");
                        list.addAll(resultSet.getContacts());
                        break;
                    default:
                        break;
                    }
                }

                resultSetIndex++;
            }

            // Sections come out in the order their titles were first added, because sectionTitles
            // keeps insertion order while the HashMap does not.
            for (String sectionTitle : sectionTitles) {
                this.items.add(new Header(sectionTitle));
                ArrayList<Item> sectionItems = sectionItemsMap.get(sectionTitle);
                if (sectionItems.size() > 0) {
                    this.items.addAll(sectionItems);
                } else {
                    this.items.add(new NoResultsFoundItem());
                }
            }
        }

        // Runs even when no sources are set, so the list redraws empty.
        notifyDataSetChanged();
    }

    private static class ContentViewHolder {
        TextView titleTextView;
    }
}
