/*
 * Lists the documents of one document type from a provider result set, either sorted by title or
 * grouped under sorted category headers that open on toggle. setContent, setDisplayOrder and
 * toggleCategoryExpansion each store their input and call updateItems, which rebuilds the flat
 * items list and notifies the view. Until both a result set and a display mode are set, the list
 * stays empty. getView inflates the header or document layout that matches each row's view type.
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
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DocumentListAdapter extends BaseAdapter {
    private Context context;
    private Provider.ResultSet resultSet;
    private Document.DisplayMode displayMode;

    private ArrayList<Item> items = new ArrayList<Item>();
    private ArrayList<Integer> expandedCategoryIDs = new ArrayList<Integer>();
    /**
     * The grouped view is the starting order.
     */
    private DisplayOrder displayOrder = DisplayOrder.CATEGORIZED;

    private Document.Category generalDocumentCategory;

    public DocumentListAdapter(Activity parentActivity) {
        this.context = parentActivity;
        // Fallback header with ID -1, used for documents that arrive without any category.
        this.generalDocumentCategory = new Document.Category(-1, "Algemeen");
    }

    public DisplayOrder getDisplayOrder() {
        return this.displayOrder;
    }

    public void setDisplayOrder(DisplayOrder displayOrder) {
        this.displayOrder = displayOrder;
        this.updateItems();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = this.items.get(position);

        // Headers are type 0 and every other row is type 1, matching the two layouts that getView
        // inflates.
        if (item instanceof Document.Category)
            return 0;
        return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = (Item) this.getItem(position);
        LayoutInflater inflater = LayoutInflater.from(this.context);

        if (item instanceof Document.Category) {
            Document.Category category = (Document.Category) item;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.category_list_item, parent, false);
            }

            // A new holder is tagged on every call, whether or not the view is recycled.
            CategoryViewHolder categoryViewHolder = new CategoryViewHolder();
            categoryViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            categoryViewHolder.expandedStatusImageView = (ImageView) convertView.findViewById(R.id.expandedStatusImageView);

            convertView.setTag(categoryViewHolder);

            categoryViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));

            categoryViewHolder.nameTextView.setText(category.getTitle());
            if (expandedCategoryIDs.contains(category.getCanonicalID())) {
                categoryViewHolder.expandedStatusImageView.setImageResource(R.drawable.collapse);
            } else {
                categoryViewHolder.expandedStatusImageView.setImageResource(R.drawable.expand);
            }
        } else if (item instanceof Document) {
            Document document = (Document) item;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.document_list_item, parent, false);
            }

            DocumentViewHolder documentViewHolder = new DocumentViewHolder();
            documentViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);

            convertView.setTag(documentViewHolder);

            documentViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));

            documentViewHolder.nameTextView.setText(document.getTitle());
        }

        return convertView;
    }

    public void toggleCategoryExpansion(Document.Category category) {
        int categoryID = category.getCanonicalID();
        if (expandedCategoryIDs.contains(categoryID)) {
            // The Integer wrapper makes remove delete the ID itself rather than the element at
            // that index.
            expandedCategoryIDs.remove(Integer.valueOf(categoryID));
        } else {
            expandedCategoryIDs.add(Integer.valueOf(categoryID));
        }
        this.updateItems();
    }

    public void setContent(Provider.ResultSet resultSet, Document.DisplayMode displayMode) {
        this.resultSet = resultSet;
        this.displayMode = displayMode;
        this.updateItems();
    }

    public void updateItems() {
        this.items.clear();

        // Clearing first and still notifying means a missing result set or mode shows an empty
        // list instead of stale rows.
        if (this.resultSet == null || this.displayMode == null) {
            this.notifyDataSetChanged();
            return;
        }

        switch (this.displayOrder) {
            case ALPHABETIC:
                ArrayList<Document> documents = this.resultSet.getDocuments();
                // Sorts the list returned by getDocuments in place by title using
                // String.compareTo, which is case-sensitive, e.g. "Zeta" sorts before "alpha".
                Collections.sort(documents, new Comparator<Document>() {
                    @Override
                    public int compare(Document document1, Document document2) {
                        return document1.getTitle().compareTo(document2.getTitle());
                    }
                });

                for (Document document : documents) {
                    // Only documents whose type equals the mode's document type are listed.
                    if (!document.getDocumentType().equals(this.displayMode.getDocumentType())) {
                        continue;
                    }
                    this.items.add(document);
                }
                break;

            case CATEGORIZED:
                // When the result set has no category equal to the fallback, every document
                // without categories is given the fallback, which changes the document object
                // itself.
                if (!this.resultSet.getDocumentCategories().contains(generalDocumentCategory)) {
                    for (Document document : this.resultSet.getDocuments()) {
                        if (document.getCategories().isEmpty()) {
                            document.setCategories(Arrays.asList(generalDocumentCategory));
                        }
                    }
                }

                // Groups the matching documents by category; a document with several categories is
                // listed under each of them.
                HashMap<Document.Category, ArrayList<Document>> documentsByCategory = new HashMap<Document.Category, ArrayList<Document>>();
                for (Document document : this.resultSet.getDocuments()) {
                    if (!document.getDocumentType().equals(this.displayMode.getDocumentType())) {
                        continue;
                    }
                    for (Document.Category category : document.getCategories()) {
                        ArrayList<Document> documentsInCategory = documentsByCategory.get(category);
                        if (documentsInCategory == null) {
                            documentsInCategory = new ArrayList<Document>();
                        }
                        documentsInCategory.add(document);
                        documentsByCategory.put(category, documentsInCategory);
                    }
                }

                ArrayList<Document.Category> categories = new ArrayList<Document.Category>();
                for (Document.Category category : documentsByCategory.keySet()) {
                    if (documentsByCategory.get(category).size() > 0) {
                        categories.add(category);
                    }
                }
                // Headers follow the categories' natural order, and each group keeps the result
                // set's document order.
                Collections.sort(categories);

                for (Document.Category category : categories) {
                    this.items.add(category);

                    // Members are added only under headers whose ID has been toggled open, e.g.
                    // opening ID -1 shows the documents that had no category.
                    if (expandedCategoryIDs.contains(category.getCanonicalID())) {
                        for (Document document : documentsByCategory.get(category)) {
                            if (!document.getDocumentType().equals(this.displayMode.getDocumentType())) {
                                continue;
                            }
                            items.add(document);
                        }
                    }
                }
                break;
        }

        this.notifyDataSetChanged();
    }

    /**
     * The order is chosen by the caller and is separate from the display mode, which this adapter
     * reads only for its document type.
     */
    public enum DisplayOrder {
        CATEGORIZED,
        ALPHABETIC
    }

    public interface Item {
    }

    private static class CategoryViewHolder {
        TextView nameTextView;
        ImageView expandedStatusImageView;
    }

    private static class DocumentViewHolder {
        TextView nameTextView;
    }
}
