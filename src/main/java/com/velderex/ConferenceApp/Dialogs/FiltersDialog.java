/*
 * Shows a form of contact filters, one row per filter definition fetched from a ContactProvider,
 * and writes every edit straight back into the filter list handed to the constructor. Definitions
 * are only requested once a provider is present, either through setProvider or again when the
 * dialog starts, and each successful load rebuilds the rows through buildForm. The apply button
 * only closes the dialog, and callers read the edited list through getFilters.
 */
package com.velderex.ConferenceApp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Providers.ContactProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class FiltersDialog extends Dialog {

    /**
     * This is the caller's own list, not a copy made here, so adding, changing and removing
     * entries in this dialog changes what the caller holds.
     */
    private ArrayList<Filter> filters;
    /**
     * Set by each successful load; buildForm iterates it, so buildForm can only run after a load
     * has succeeded.
     */
    private ArrayList<Filter.Definition> filterDefinitions;
    private ContactProvider provider;

    /**
     * Leaves filters and provider null.
     */
    public FiltersDialog() {
        super(null);
    }

    public FiltersDialog(Context context, ArrayList<Filter> filters) {
        super(context);
        this.filters = filters;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filters);

        // setup apply button click eventhandler
        Button applyButton = (Button)findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FiltersDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loads again on every start, in addition to the load started by setProvider, so a
        // provider set before the dialog is shown leads to two requests.
        loadFilterDefinitions();
    }

    public void loadFilterDefinitions() {
        // Without a provider there is nothing to ask, so the call returns quietly and the form
        // stays empty until setProvider is called.
        if(provider == null) {
            return;
        }

        provider.getContactFilters(getContext(), true, new ContactProvider.GetContactFiltersListener() {
            @Override
            public void onSuccess(Provider.ResultSet result) {
                FiltersDialog.this.filterDefinitions = result.getContactFilters();
                FiltersDialog.this.buildForm();
            }

            @Override
            public void onFailure(Provider.Error error) {
                // On failure the user gets a short toast and the dialog closes, leaving the filter
                // list as it was.
                Toast.makeText(FiltersDialog.this.getContext(), "Filters konden niet worden geladen", Toast.LENGTH_SHORT).show();
                FiltersDialog.this.dismiss();
            }
        });
    }

    public void buildForm() {
        // get main linearlayout
        LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.mainLinearLayout);
        // Clears the rows of any earlier load so that a repeated load does not add every
        // definition a second time.
        mainLinearLayout.removeAllViewsInLayout();

        // get layout inflater service so we can create linearlayouts from res/xml files
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // find label and value in the filterDefinitions and set value to the already selected filters
        for (final Filter.Definition filterDefinition : filterDefinitions) {
            LinearLayout filterView = (LinearLayout)vi.inflate(R.layout.filter_item, null);

            // set label
            TextView labelTextView = (TextView)filterView.findViewById(R.id.labelTextView);
            labelTextView.setText(filterDefinition.getLabel());

            // find value for this filterdefinition
            EditText valueEditText = (EditText)filterView.findViewById(R.id.valueEditText);
            // Prefills the row from the current filters; if several filters share the key, the
            // last one's value is shown. The watcher is attached only after this, so the prefill
            // does not change the list itself.
            for (Filter filter : filters) {
                // if the filter.key equals the current filterDefinitions key then set valueText
                if(filter.getKey().equals(filterDefinition.getKey())) {
                    valueEditText.setText(filter.getValue());
                }
            }

            valueEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // see if the current key filter is already added
                    Filter currentFilter = null;
                    // Searches the shared list on every change instead of keeping the match, since
                    // an earlier edit may have added or removed the entry; the last filter with
                    // this key wins.
                    for (Filter filter : FiltersDialog.this.filters) {
                        if(filter.getKey().equals(filterDefinition.getKey())) {
                            currentFilter = filter;
                        }
                    }

                    // if currentFilter is null, create a new one and add
                    if(currentFilter == null) {
                        currentFilter = new Filter();
                        currentFilter.setKey(filterDefinition.getKey());

                        FiltersDialog.this.filters.add(currentFilter);
                    }

                    // update value
                    if(editable.toString().length() > 0) {
                        // set value
                        currentFilter.setValue(editable.toString());
                    }
                    else {
                        // remove
                        FiltersDialog.this.filters.remove(currentFilter);
                    }
                }
            });

            // add filter to main layout
            mainLinearLayout.addView(filterView);
        }
    }

    /**
     * Returns the same list instance that the rows edit, not a snapshot.
     */
    public ArrayList<Filter> getFilters() {
        return this.filters;
    }

    /**
     * Storing the provider starts a load at once; a load skipped earlier for lack of a provider is
     * not retried except by this call or the next onStart.
     */
    public void setProvider(ContactProvider provider) {
        this.provider = provider;

        loadFilterDefinitions();
    }
}
