/*
 * Turns a provider result set into one flat, mixed-type list for a ListView. The list holds an
 * optional filter section (a header, the filter definitions, and the predefined values of expanded
 * definitions), then a header for found locations, then the locations that pass the active
 * filters, and a placeholder row when none pass. Every setter, and each toggle on a row of the
 * right type, ends in updateItems. That method rebuilds the list from resultSet,
 * locationDisplayMode, target, activeFilters and expandedFilterDefinitions and then calls
 * notifyDataSetChanged. extractFilters must run before updateItems whenever the result set or
 * display mode changes, because it rebuilds the filter value map and resets the active filters to
 * the mode's presets.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Attribute;
import com.velderex.ConferenceApp.Models.AttributeValue;
import com.velderex.ConferenceApp.Models.BedGroup;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.Location;
import com.velderex.ConferenceApp.Providers.LocationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationListAdapter extends BaseAdapter {
    /**
     * Must exceed every id getItemViewType can return; those ids run from 0 to 6, so seven types
     * cover them.
     */
    public final int TYPE_COUNT = 7; // The number of different types of elements that are rendered in the adapter

    private Context context;
    /**
     * Source of locations, bed groups and attributes; while it is null updateItems produces only
     * the no-results row.
     */
    private Provider.ResultSet resultSet;
    private boolean filtersEnabled = false;
    /**
     * Filter definitions whose values are currently listed; checked with contains, so it relies on
     * Filter.Definition equality.
     */
    private ArrayList<Filter.Definition> expandedFilterDefinitions = new ArrayList<Filter.Definition>();
    /**
     * Selected filters as key/value pairs, the key being an attribute ID written as a string;
     * replaced with the display mode's presets each time extractFilters runs.
     */
    private List<Filter> activeFilters = new ArrayList<Filter>();
    /**
     * Maps each filter definition to synthetic AttributeValues, one per predefined value; it
     * decides both which definitions are listed and which value rows they expand into.
     */
    private HashMap<Filter.Definition, ArrayList<AttributeValue>> filterDefinitionAttributeValuesHashMap;

    /**
     * Locations that passed the filters in the last updateItems, in display order;
     * getFilteredLocations hands out this same list.
     */
    private ArrayList<Location> filteredLocations = new ArrayList<Location>();
    /**
     * Bed groups of the listed locations; with no active filters it holds every bed group of every
     * listed location, otherwise only those that matched.
     */
    private ArrayList<BedGroup> filteredBedGroups = new ArrayList<BedGroup>();
    /**
     * Supplies the location type (locations or bed groups), the preset filters, the provider used
     * for reporting and whether unavailable bed groups are hidden.
     */
    private ConfigurationDefinition.LocationDisplayMode locationDisplayMode;
    /**
     * The rows the list shows, in order; position arguments elsewhere index into this list.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Point to measure distances from; when non-null, getView uses the distance layout and
     * updateItems orders locations by distance.
     */
    private LatLng target;
    /**
     * Result-set locations in ascending distance, or null when no target is set; when non-null it
     * replaces the result set's own order.
     */
    private ArrayList<Location> sortedLocations;
    /**
     * Kilometres from target per location, read by the distance row; rebuilt on each updateItems
     * while a target is set.
     */
    private HashMap<Location, Double> locationDistancesFromTarget;

    /**
     * Placeholder row appended when no location survives filtering; it carries no data.
     */
    public class NoResultsFoundItem implements Item {
        public NoResultsFoundItem() {}
    }

    /**
     * Section title row, used above the filters and above the found locations.
     */
    public class HeaderItem implements Item {
        public String headerText;

        public HeaderItem(String headerText) {
            this.headerText = headerText;
        }
    }

    /**
     * Marker type for list rows; getView casts every entry of items to it, so any model added to
     * items must implement it.
     */
    public interface Item {}

    // ViewHolder that contains all views for an individual Location item
    private static class LocationViewHolder {
        TextView nameTextView;
        TextView detailTextView;
    }

    // ViewHolder that contains all views for an individual Location item with its distance
    private static class LocationWithDistanceViewHolder extends LocationViewHolder {
        TextView distanceTextView;
    }


    /**
     * Only stores the context; nothing is listed until setResultSet and setLocationDisplayMode
     * have both supplied non-null values.
     */
    public LocationListAdapter(Activity context) {
        this.context = context;
    }

    // Enable or disable filter support
    public void setFiltersEnabled(boolean filtersEnabled) {
        // Only controls whether the filter section is listed; active filters keep restricting the
        // locations either way.
        this.filtersEnabled = filtersEnabled;
        updateItems();
    }

    // Set the results set
    public void setResultSet(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        // The filter map must be rebuilt before updateItems reads it; this also resets the active
        // filters to the presets.
        extractFilters();
        updateItems();
    }

    // Get the total number of items
    @Override
    public int getCount() {
        return items.size();
    }

    // Get an individual item
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    // Items map to their position
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Return the total number of view types
    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    // Return the id of the view type for the item at 'position'
    @Override
    public int getItemViewType(int position) {
        // Location rows get two ids so the ListView recycles plain rows and distance rows
        // separately; the choice follows sortedLocations, which updateItems fills only while a
        // target is set.
        if(items.get(position) instanceof Location) {
            // If the locations are not sorted on distance, display the normal Location view
            if(sortedLocations == null || sortedLocations.isEmpty())
                return 1;

            // Otherwise, display the view with distance
            return 2;
        } else if(items.get(position) instanceof Filter.Definition) {
            return 3;
        } else if(items.get(position) instanceof AttributeValue) {
            return 4;
        } else if(items.get(position) instanceof HeaderItem) {
            return 5;
        } else if(items.get(position) instanceof NoResultsFoundItem) {
            return 6;
        } else {
            Log.e("Undesired type", "LocationListAdapter.GetItemViewType() tries to resolve an foreign type");
            // Fallback id for any type not listed above.
            return 0;
        }
    }

    private View getLocationView(final Location location, View row, ViewGroup parent) {
        // If there is no previous view to recycle, create one
        LocationViewHolder locationViewHolder;
        // A non-null row is a recycled one and is expected to carry the LocationViewHolder set in
        // its tag by an earlier call.
        if(row == null) {
            // Inflate view from XML
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing parent with attachToRoot false applies the XML root's layout params without
            // adding the row to the list directly.
            row = inflater.inflate(R.layout.location_list_item, parent, false);
            locationViewHolder = new LocationViewHolder();

            // Set the view holder
            locationViewHolder.nameTextView = (TextView) row.findViewById(R.id.nameTextView);
            locationViewHolder.detailTextView = (TextView) row.findViewById(R.id.detailTextView);
            // Keeping the holder in the tag avoids repeating findViewById each time the row is
            // rebound.
            row.setTag(locationViewHolder);
        } else {
            locationViewHolder = (LocationViewHolder)row.getTag();
        }

        // Fill layout with data
        locationViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        locationViewHolder.nameTextView.setText(location.getName());
        locationViewHolder.detailTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        // The detail line joins address and city with a comma, for example 'Street 1, City'.
        locationViewHolder.detailTextView.setText(String.format("%s, %s", location.getAddress1(), location.getCity()));

        // Return the rendered view
        return row;
    }

    private View getLocationViewWithDistance(final Location location, View row, ViewGroup parent) {
        // If there is no previous view to recycle, create one
        LocationWithDistanceViewHolder locationViewWithDistanceHolder;
        if(row == null) {
            // Inflate view from XML
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.location_list_item_with_distance, parent, false);
            locationViewWithDistanceHolder = new LocationWithDistanceViewHolder();

            // Set the view holder
            locationViewWithDistanceHolder.nameTextView = (TextView) row.findViewById(R.id.nameTextView);
            locationViewWithDistanceHolder.detailTextView = (TextView) row.findViewById(R.id.detailTextView);
            locationViewWithDistanceHolder.distanceTextView = (TextView) row.findViewById(R.id.distanceTextView);
            row.setTag(locationViewWithDistanceHolder);
        } else {
            locationViewWithDistanceHolder = (LocationWithDistanceViewHolder)row.getTag();
        }

        // Fill layout with data
        locationViewWithDistanceHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        locationViewWithDistanceHolder.nameTextView.setText(location.getName());
        locationViewWithDistanceHolder.detailTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        locationViewWithDistanceHolder.detailTextView.setText(String.format("%s, %s", location.getAddress1(), location.getCity()));
        locationViewWithDistanceHolder.distanceTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        // Reads the distance stored by extractLocationDistances and rounds it to one decimal, e.g.
        // 111.195 becomes '(111.2 km)'. String.format uses the default locale, so the separator
        // may be a comma.
        locationViewWithDistanceHolder.distanceTextView.setText(String.format("(%.1f km)", locationDistancesFromTarget.get(location)));

        // Return the rendered view
        return row;
    }

    public static class HeaderItemViewHolder {
        public TextView titleTextView;
    }

    public static class FilterDefinitionViewHolder {
        public ImageView expandedStatusImageView;
        public TextView nameTextView;
    }

    public static class FilterSelectionViewHolder {
        public CheckBox filterSelectedCheckBox;
        public TextView nameTextView;
    }

    public static class NoResultsFoundItemViewHolder {
        public Button reportNoResultsFoundButton;
    }

    /**
     * Binds a section title row; the text comes from the HeaderItem each time, so recycled header
     * rows show the right title.
     */
    private View getHeaderItemView(HeaderItem item, View row, ViewGroup parent) {
        // If there is no previous view to recycle, create one
        HeaderItemViewHolder headerItemViewHolder;
        if(row == null) {
            // Inflate view from XML
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.location_header_list_item, parent, false);
            headerItemViewHolder = new HeaderItemViewHolder();

            // Set the view holder
            headerItemViewHolder.titleTextView = (TextView) row.findViewById(R.id.titleTextView);
            row.setTag(headerItemViewHolder);
        } else {
            headerItemViewHolder = (HeaderItemViewHolder)row.getTag();
        }

        headerItemViewHolder.titleTextView.setText(item.headerText);

        return row;
    }

    /**
     * Builds the placeholder row; its button lets the user report an empty result after
     * confirming.
     */
    private View getNoResultsFoundItemView(View row, ViewGroup parent) {
        // If there is no previous view to recycle, create one
        NoResultsFoundItemViewHolder noResultsFoundItemViewHolder;
        if(row == null) {
            // Inflate view from XML
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.no_results_found_list_item, parent, false);
            noResultsFoundItemViewHolder = new NoResultsFoundItemViewHolder();

            // Set the view holder
            noResultsFoundItemViewHolder.reportNoResultsFoundButton = (Button)row.findViewById(R.id.reportNoResultsFoundButton);

            row.setTag(noResultsFoundItemViewHolder);

            // The listener is attached only when the row is inflated. It reads locationDisplayMode
            // and activeFilters from the adapter at click time, so a recycled row still reports
            // the current state.
            noResultsFoundItemViewHolder.reportNoResultsFoundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Display a dialog to see if the user is sure that he wants to report that no results were found
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setMessage("Wij stellen het op prijs als u ons meldt dat er geen bedden beschikbaar waren door " +
                                        "op de knop \u2018Meld\u2019 te drukken. Wilt u doorgaan?")
                            .setPositiveButton("Meld", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a display mode there is no provider to report to
                                    if (locationDisplayMode == null) {
                                        Toast.makeText(context, "Uw melding kon niet worden verstuurd", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    String locationType = "";

                                    // Find the type that indicates whether it was about locations or bed groups
                                    switch(locationDisplayMode.getLocationType()) {
                                        case LOCATIONS:    locationType = "Location"; break;
                                        case BED_GROUPS:   locationType = "BedGroup"; break;
                                    }

                                    // Call the location provider to report that no results were found
                                    locationDisplayMode.getLocationProvider().reportNoResultsFound(context, locationType, activeFilters, new LocationProvider.ReportNoResultsFoundListener() {
                                        @Override
                                        public void onSuccess() {
                                            Toast.makeText(context, "Uw melding is verstuurd", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onFailure(Provider.Error error) {
                                            Toast.makeText(context, "Uw melding kon niet worden verstuurd", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }

                            })
                            .setNegativeButton("Annuleer", null);

                    builder.show();
                }
            });
        } else {
            noResultsFoundItemViewHolder = (NoResultsFoundItemViewHolder)row.getTag();
        }

        // Display the report button if it is enabled
        noResultsFoundItemViewHolder.reportNoResultsFoundButton.setVisibility(Configuration.getInstance().getAllowReportNoResultsFound() ? View.VISIBLE : View.GONE);

        return row;
    }

    // Retrieve a view for an individual item
    @Override
    public View getView(final int position, View row, ViewGroup parent) {

        // Every entry updateItems puts into items implements Item, so this cast holds for those
        // rows.
        Item item = (Item)getItem(position);
        // Only the inline filter branches below use this inflater; the helper methods create their
        // own.
        LayoutInflater inflater = LayoutInflater.from(context);

        // Determine what should be rendered based on the object type
        if(item instanceof Location) {
            Location location = (Location)item;
            // The layout follows target. updateItems prepares the distance map whenever a target
            // is set and Location rows exist.
            if(target != null)
                row = getLocationViewWithDistance(location, row, parent);
            else
                row = getLocationView(location, row, parent);
        }

        if(item instanceof Filter.Definition) {
            Filter.Definition filterDefinition = (Filter.Definition)item;

            // If there is no previous view to recycle, create one
            FilterDefinitionViewHolder filterDefinitionViewHolder;
            if(row == null) {
                // Inflate view from XML
                row = inflater.inflate(R.layout.filter_definition_list_item, parent, false);
                filterDefinitionViewHolder = new FilterDefinitionViewHolder();

                // Set the view holder
                filterDefinitionViewHolder.nameTextView = (TextView) row.findViewById(R.id.nameTextView);
                filterDefinitionViewHolder.expandedStatusImageView = (ImageView)row.findViewById(R.id.expandedStatusImageView);

                row.setTag(filterDefinitionViewHolder);
            } else {
                filterDefinitionViewHolder = (FilterDefinitionViewHolder)row.getTag();
            }

            // Fill layout with data
            filterDefinitionViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
            filterDefinitionViewHolder.nameTextView.setText(filterDefinition.getLabel());

            // The arrow shows whether this definition's values are listed below it;
            // toggleFilterDefinition flips that state.
            if(expandedFilterDefinitions.contains(filterDefinition))
                filterDefinitionViewHolder.expandedStatusImageView.setImageResource(R.drawable.collapse);
            else
                filterDefinitionViewHolder.expandedStatusImageView.setImageResource(R.drawable.expand);
        }

        if(item instanceof AttributeValue) {
            AttributeValue attributeValue = (AttributeValue)item;

            // If there is no previous view to recycle, create one
            FilterSelectionViewHolder filterSelectionViewHolder;
            if(row == null) {
                // Inflate view from XML
                row = inflater.inflate(R.layout.filter_selection_list_item, parent, false);
                filterSelectionViewHolder = new FilterSelectionViewHolder();

                // Set the view holder
                filterSelectionViewHolder.nameTextView = (TextView) row.findViewById(R.id.nameTextView);
                filterSelectionViewHolder.filterSelectedCheckBox = (CheckBox) row.findViewById(R.id.checkbox_filter_selected);

                row.setTag(filterSelectionViewHolder);
            } else {
                filterSelectionViewHolder = (FilterSelectionViewHolder)row.getTag();
            }

            // Fill layout with data
            filterSelectionViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
            filterSelectionViewHolder.nameTextView.setText(attributeValue.getValue());

            // A value is checked when an active filter has the same value and its key equals the
            // value's attribute ID as a string, e.g. attribute 7 with value 'Yes' matches the
            // filter ('7', 'Yes').
            boolean selected = false;
            for(Filter filter : activeFilters) {
                if(filter.getValue().equals(attributeValue.getValue()) && (filter.getKey().equals(attributeValue.getAttributeID() + "")))
                    selected = true;
            }
            filterSelectionViewHolder.filterSelectedCheckBox.setChecked(selected);
        }

        if(item instanceof HeaderItem) {
            row = getHeaderItemView((HeaderItem)item, row, parent);
        }

        if(item instanceof NoResultsFoundItem) {
            row = getNoResultsFoundItemView(row, parent);
        }

        // Return the rendered item
        return row;
    }

    public void updateItems() {
        // The filtered lists are cleared together with the rows so that getFilteredLocations and
        // getFilteredBedGroups describe the list being shown.
        items.clear();
        filteredLocations.clear();
        filteredBedGroups.clear();

        // Without a result set or display mode nothing but the no-results row is produced.
        if(resultSet != null && locationDisplayMode != null) {
            // Distances are recomputed on every rebuild with a target, since the result set may
            // have changed after the target was set.
            if(target != null) {
                extractLocationDistances();
                sortLocationsOnDistance();
            } else {
                sortedLocations = null;
            }

            if(filtersEnabled) {
                // Add the header row
                items.add(new HeaderItem("Filters"));

                // Show all filters
                for(Attribute attribute : resultSet.getAttributes()) {
                    Filter.Definition filterDefinition = attribute.getFilterDefinition();

                    if(filterDefinition == null)
                        continue;

                    // Lists only definitions that extractFilters kept, meaning those that match
                    // the current model and have predefined values. The map exists here because
                    // setResultSet builds it whenever it stores a non-null set.
                    if(filterDefinitionAttributeValuesHashMap.containsKey(filterDefinition)) {
                        items.add(filterDefinition);
                        // If the filter definition is expanded
                        if(expandedFilterDefinitions.contains(filterDefinition)) {
                            // Show all attribute values for expanded filter definitions
                            ArrayList<AttributeValue> attributeValues = filterDefinitionAttributeValuesHashMap.get(filterDefinition);
                            // These are the synthetic values from extractFilters, not values read
                            // from locations, so every predefined value appears even if no
                            // location has it.
                            items.addAll(attributeValues);
                        }
                    }
                }
            }

            items.add(new HeaderItem("Gevonden locaties"));

            // With a target, the distance order replaces the result set's order for both filtering
            // and display.
            ArrayList<Location> allLocations = sortedLocations != null ? sortedLocations : resultSet.getLocations();
            // Groups active filters by key: values under one key are alternatives, and every key
            // must be satisfied. Filters ('3','A'), ('3','B'), ('5','X') give {3:[A,B], 5:[X]}, so
            // an item needs A or B for attribute 3 and X for attribute 5.
            HashMap<String, ArrayList<String>> valuesPerAttribute = new HashMap<String, ArrayList<String>>();
            for(Filter filter : activeFilters) {
                ArrayList<String> filterValues = valuesPerAttribute.get(filter.getKey());
                filterValues = filterValues != null ? filterValues : new ArrayList<String>();
                filterValues.add(filter.getValue());
                valuesPerAttribute.put(filter.getKey(), filterValues);
            }

            // Iterate over locations
            for(Location location : allLocations) {
                // If there are no active filters, display all locations
                if (activeFilters.isEmpty()) {
                    items.add(location);
                    filteredLocations.add(location);

                    for(BedGroup bedGroup : resultSet.getBedGroups()) {
                        // Bed groups are tied to a location through the location's canonical ID.
                        if(bedGroup.getLocationID() == location.getCanonicalID()) {
                            filteredBedGroups.add(bedGroup);
                        }
                    }

                    continue;
                }

                // Otherwise, apply the filters
                switch (locationDisplayMode.getLocationType()) {
                    case LOCATIONS: {
                        ArrayList<AttributeValue> attributeValues = location.getAttributeValues();
                        boolean allFiltersApplied = true;

                        // The location passes only if, for every key, at least one of its
                        // attribute values has that attribute ID and one of the key's filter
                        // values.
                        for(Map.Entry<String, ArrayList<String>> filterApplication : valuesPerAttribute.entrySet()) {
                            String attributeID = filterApplication.getKey();
                            ArrayList<String> filterValues = filterApplication.getValue();

                            boolean locationMatchesFilter = false;
                            for(String filterValue : filterValues) {
                                for(AttributeValue attributeValue : attributeValues) {
                                    if (    attributeValue.getValue().equals(filterValue) &&
                                            (attributeValue.getAttributeID() + "").equals(attributeID)) {
                                        locationMatchesFilter = true;
                                    }
                                }
                            }

                            if(!locationMatchesFilter)
                                allFiltersApplied = false;
                        }

                        // If not all filters have been applied, continue to the next location
                        if (!allFiltersApplied)
                            continue;

                        // If all filters have been applied, this location may be displayed
                        items.add(location);
                        filteredLocations.add(location);
                        break;
                    }
                    case BED_GROUPS: {
                        // Created anew per location, so the contains check only stops this
                        // location from being added twice when several of its bed groups pass.
                        ArrayList<Location> addedLocations = new ArrayList<Location>();

                        // Scans every bed group of the result set for each location and keeps only
                        // those attached to it.
                        for (BedGroup bedGroup : resultSet.getBedGroups()) {
                            if (bedGroup.getLocationID() != location.getCanonicalID())
                                continue;

                            ArrayList<AttributeValue> attributeValues = bedGroup.getAttributeValues();
                            boolean allFiltersApplied = true;
                            for (Map.Entry<String, ArrayList<String>> filterApplication : valuesPerAttribute.entrySet()) {
                                String attributeID = filterApplication.getKey();
                                ArrayList<String> filterValues = filterApplication.getValue();

                                boolean bedGroupMatchesFilter = false;
                                for (String filterValue : filterValues) {
                                    for (AttributeValue attributeValue : attributeValues) {
                                        if (attributeValue.getValue().equals(filterValue) && (attributeValue.getAttributeID() + "").equals(attributeID)) {
                                            bedGroupMatchesFilter = true;
                                        }
                                    }
                                }

                                if (!bedGroupMatchesFilter)
                                    allFiltersApplied = false;
                            }

                            // If not all filters have been applied, or the display mode hides
                            // bed groups without free beds, continue to the next bed group
                            if (!allFiltersApplied || (locationDisplayMode.getHideUnavailable()
                                    && bedGroup.checkAvailability() == BedGroup.Availability.UNAVAILABLE))
                                continue;

                            // If all filters have been applied, the location of this bed group may be displayed
                            filteredBedGroups.add(bedGroup);

                            // The location is added when its first bed group passes, so locations
                            // keep their order; later passing bed groups still go into
                            // filteredBedGroups.
                            if(!addedLocations.contains(location)) {
                                addedLocations.add(location);
                                items.add(location);
                                filteredLocations.add(location);
                            }
                        }

                        break;
                    }
                }
            }
        }

        // Also reached when resultSet or the display mode is null, so the list then consists of
        // only this row.
        if(filteredLocations.size() <= 0) {
            items.add(new NoResultsFoundItem());
        }

        // Callers need no separate refresh after any setter or toggle, since every rebuild ends
        // here.
        notifyDataSetChanged();
    }

    /**
     * position indexes the current items list, as given by a click on the list; rows of other
     * types are logged and ignored.
     */
    public void toggleFilterDefinition(int position) {
        Item item = items.get(position);

        if(!(item instanceof Filter.Definition)) {
            Log.e("Undesired Type", "Tried to toggle a foreign object in toggleFilterDefinition(int position)");
            return;
        }

        // Membership in expandedFilterDefinitions is the only expansion state; the rebuild then
        // inserts or removes the value rows right after this definition.
        boolean expanded = expandedFilterDefinitions.contains(item);
        // If the filter is already expanded
        if(expanded) {
            // Mark it to be collapsed
            expandedFilterDefinitions.remove(item);
        } else {
            // Mark it to be expanded
            expandedFilterDefinitions.add((Filter.Definition)item);
        }
        updateItems();
    }

    /**
     * The selection lives in activeFilters, not on the AttributeValue rows, and getView recomputes
     * each checkbox from it on every bind.
     */
    public void toggleFilterSelection(int position) {
        Item item = items.get(position);

        if(!(item instanceof AttributeValue)) {
            Log.e("Undesired Type", "Tried to toggle a foreign object in toggleFilterSelection(int position)");
            return;
        }

        // Unselect the filter if it was already selected
        boolean selected = false;
        AttributeValue attributeValue = (AttributeValue)item;
        // Removes only the first matching filter. If none matches, a new filter is added with the
        // attribute ID as key, e.g. attribute 4 with value 'Yes' becomes ('4', 'Yes').
        for(int index = 0; index < activeFilters.size(); index++) {
            Filter filter = activeFilters.get(index);

            if(filter.getValue().equals(attributeValue.getValue()) && (filter.getKey().equals(attributeValue.getAttributeID() + ""))) {
                activeFilters.remove(index);
                selected = true;
                break;
            }
        }

        // If the filter was not selected;
        if(!selected) {
            // Select the filter
            activeFilters.add(new Filter(attributeValue.getAttributeID() + "", attributeValue.getValue()));
        }

        // Rebuilding reapplies all filters, so locations appear or disappear at once.
        updateItems();
    }

    private void extractFilters() {
        // Returns early without a result set, leaving the map and the active filters as they were.
        if (resultSet == null)
            return;

        // After the first call the same map is cleared and reused rather than replaced.
        if (filterDefinitionAttributeValuesHashMap == null)
            filterDefinitionAttributeValuesHashMap = new HashMap<Filter.Definition, ArrayList<AttributeValue>>();
        else
            filterDefinitionAttributeValuesHashMap.clear();

        // Discards any selection made through toggleFilterSelection: active filters restart from a
        // copy of the mode's preset filters, or empty without a mode.
        if(locationDisplayMode != null)
            activeFilters = new ArrayList<Filter>(locationDisplayMode.getPresetFilters());
        else
            activeFilters = new ArrayList<Filter>();

        // An attribute yields a listed filter only if it has a filter definition with at least one
        // predefined value. When a mode is set, it must also apply to the model that mode shows.
        for(Attribute attribute : resultSet.getAttributes()) {
            // Skip filters that are not relevant for this view
            if(locationDisplayMode != null)
                if((locationDisplayMode.getLocationType() == ConfigurationDefinition.LocationDisplayMode.LocationType.LOCATIONS && !attribute.appliesForModel("Location")) ||
                        (locationDisplayMode.getLocationType() == ConfigurationDefinition.LocationDisplayMode.LocationType.BED_GROUPS && !attribute.appliesForModel("BedGroup")))
                    continue;

            Filter.Definition filterDefinition = attribute.getFilterDefinition();

            // This might be a regular attribute without a filter definition
            if(filterDefinition == null)
                continue;

            ArrayList<String> predefinedValues = filterDefinition.getPredefinedValues();

            if(predefinedValues == null || predefinedValues.size() == 0)
                continue;

            ArrayList<AttributeValue> attributeValues = new ArrayList<AttributeValue>();
            for(String predefinedValue : predefinedValues) {
                // Each value row is a new AttributeValue carrying the attribute's canonical ID,
                // which toggleFilterSelection later turns into the filter key.
                attributeValues.add(new AttributeValue(0, attribute.getCanonicalID(), predefinedValue));
            }
            filterDefinitionAttributeValuesHashMap.put(filterDefinition, attributeValues);
        }
    }

    /**
     * The mode decides which attributes apply and which presets are active, so the filters are
     * extracted again before the list is rebuilt.
     */
    public void setLocationDisplayMode(ConfigurationDefinition.LocationDisplayMode locationDisplayMode) {
        this.locationDisplayMode = locationDisplayMode;
        extractFilters();
        updateItems();
    }

    /**
     * Returns a new list of the Location rows in display order; after each rebuild it holds the
     * same locations as getFilteredLocations.
     */
    public ArrayList<Location> getLocations() {
        ArrayList<Location> locations = new ArrayList<Location>();
        for(Item item : items)
            if(item instanceof  Location)
                locations.add((Location)item);

        return locations;
    }

    /**
     * Setting or replacing a target leads updateItems to compute distances and sort, provided a
     * result set and mode are present.
     */
    public void setTarget(LatLng target) {
        this.target = target;
        updateItems();
    }

    /**
     * Distances cover all result-set locations, not just filtered ones, so sorting happens before
     * filtering.
     */
    private void extractLocationDistances() {
        ArrayList<Location> locations = resultSet.getLocations();
        locationDistancesFromTarget = new HashMap<Location, Double>();

        for(Location location : locations)
            locationDistancesFromTarget.put(location, distance(location, target));
    }

    private void sortLocationsOnDistance() {
        // Sorting the map entries by value gives locations in ascending distance; Arrays.sort on
        // objects is stable, so ties keep the HashMap's iteration order.
        Object [] a = locationDistancesFromTarget.entrySet().toArray();

        // Sort based on distance
        Arrays.sort(a, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((Map.Entry<Location, Double>) o1).getValue().compareTo(((Map.Entry<Location, Double>) o2).getValue());
            }
        });

        // Create the final sorted locations array
        ArrayList<Location> locations = new ArrayList<Location>();
        for (Object e : a) {
            locations.add(((Map.Entry<Location, Double>) e).getKey());
        }

        sortedLocations = locations;
    }

    /**
     * The location is the first point and the target the second; swapping them gives the same
     * distance.
     */
    private static double distance(Location a, LatLng b) {
        return distance(a.getLatitude(), a.getLongitude(), b.latitude, b.longitude);
    }

    // Great-circle distance in km (haversine formula)
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        Double earthRadius = 6371.0;               // km
        Double pDifflat = Math.toRadians(lat2-lat1);
        Double pDifflon = Math.toRadians(lon2-lon1);
        Double pLat1 = Math.toRadians(lat1);
        Double pLat2 = Math.toRadians(lat2);

        // a is the squared half-chord between the points. For two points one degree of latitude
        // apart on one meridian, pDifflat is about 0.017453 rad and a is about 0.0000762.
        Double a = Math.sin(pDifflat/2) * Math.sin(pDifflat/2)
                + Math.sin(pDifflon/2) * Math.sin(pDifflon/2)
                * Math.cos(pLat1) * Math.cos(pLat2);

        // c is the central angle in radians; in that example c is about 0.017453, and 6371 times
        // it gives about 111.2 km.
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return earthRadius * c;
    }

    /**
     * Returns true only if a target was present. Clearing drops the distance data and rebuilds, so
     * rows go back to the plain layout and the result-set order.
     */
    public boolean clearTarget() {
        if(target != null) {
            target = null;
            sortedLocations = null;
            locationDistancesFromTarget = null;
            updateItems();
            return true;
        } else {
            return false;
        }
    }

    public LatLng getTarget() {
        return target;
    }

    public ArrayList<Location> getFilteredLocations() {
        // This is the adapter's own list, cleared and refilled on every updateItems.
        return filteredLocations;
    }

    public ArrayList<BedGroup> getFilteredBedGroups() {
        return filteredBedGroups;
    }
}
