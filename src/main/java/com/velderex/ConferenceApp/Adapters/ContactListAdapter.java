/*
 * Feeds a list view with contacts or organizations, as picked by the display mode's contact type.
 * They appear either as one flat sorted run or grouped under sorted category headers. The
 * overridden notifyDataSetChanged rebuilds the flat items list from the stored models, the display
 * mode and the expanded category ID lists, and only then lets the base class inform the view.
 * Every setter, toggle and merge below goes through it. Headers are always listed, and members
 * follow a header only while its ID is in the matching expanded list. getView picks one of three
 * layouts by the item's class.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ContactListAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    private ArrayList<Organization> organizations = new ArrayList<Organization>();

    /**
     * Supplies both the contact type and the order. Until it is set, notifyDataSetChanged leaves
     * the rows untouched.
     */
    private ConfigurationDefinition.ContactDisplayMode displayMode;

    /**
     * Flat rows in display order, mixing category headers and models. It is rebuilt on each
     * notifyDataSetChanged and read by getCount, getItem and getView.
     */
    private ArrayList<Item> items = new ArrayList<Item>();
    /**
     * Canonical IDs of the contact category headers whose members are shown. It is
     * package-visible, survives rebuilds and is changed by toggleContactCategoryExpansion.
     */
    ArrayList<Integer> expandedContactCategoryIDs = new ArrayList<Integer>();
    ArrayList<Integer> expandedOrganizationCategoryIDs = new ArrayList<Integer>();

    public ConfigurationDefinition.ContactDisplayMode.Order getDisplayOrder() {
        return this.displayMode.getOrder();
    }

    public void setDisplayOrder(ConfigurationDefinition.ContactDisplayMode.Order displayOrder) {
        // Changes the order on the mode object passed to setDisplayMode rather than replacing that
        // object; the rebuild then regroups the rows.
        this.displayMode.setOrder(displayOrder);
        this.notifyDataSetChanged();
    }

    public void setDisplayMode(ConfigurationDefinition.ContactDisplayMode displayMode) {
        this.displayMode = displayMode;
        notifyDataSetChanged();
    }

    public ContactListAdapter(Activity parentActivity) {
        this.context = parentActivity;
    }


    public void notifyDataSetChanged() {
        // With no mode there is nothing to lay out, so items keep their previous rows and the base
        // notification is skipped.
        if (this.displayMode == null) {
            return;
        }

        items.clear();
        // Only the list matching the contact type is laid out; the other list is kept but produces
        // no rows.
        switch (displayMode.getContactType()) {
            case CONTACTS:
                this.orderContacts();
                break;
            case ORGANIZATIONS:
                this.orderOrganizations();
                break;
        }

        // Called last so that the view reads the items already rebuilt.
        super.notifyDataSetChanged();
    }

    private void orderContacts() {
        switch (this.displayMode.getOrder()) {
            case CATEGORIZED: {
                // Groups contacts by category. A contact with several categories lands in each of
                // its groups, and one with no categories appears in no group, so this order does
                // not show it.
                HashMap<Contact.Category, ArrayList<Contact>> contactsByCategory = new HashMap<Contact.Category, ArrayList<Contact>>();
                for (Contact contact : this.contacts) {
                    for (Contact.Category contactCategory : contact.getCategories()) {
                        ArrayList<Contact> categoryMembers = contactsByCategory.get(contactCategory);
                        if (categoryMembers == null) {
                            categoryMembers = new ArrayList<Contact>();
                        }
                        categoryMembers.add(contact);
                        // Putting the list back each time also stores it the first time it is
                        // created; later puts just replace it with itself.
                        contactsByCategory.put(contactCategory, categoryMembers);
                    }
                }
                ArrayList<Contact.Category> categories = new ArrayList<Contact.Category>();
                for (Contact.Category contactCategory : contactsByCategory.keySet()) {
                    categories.add(contactCategory);
                }
                // Headers follow the categories' natural order. Within a group, contacts keep the
                // order of this.contacts, which setContacts and updateWithResultSet sort.
                Collections.sort(categories);

                for (Contact.Category category : categories) {
                    items.add(category);

                    // E.g. categories A and B with only B's ID expanded give the rows A, B, then
                    // B's contacts.
                    if (expandedContactCategoryIDs.contains(category.getCanonicalID())) {
                        for (Contact contact : contactsByCategory.get(category)) {
                            items.add(contact);
                        }
                    }
                }

                break;
            }
            case ALPHABETIC: {
                // Copies this.contacts as it stands, relying on the sort done when the list was
                // set or merged.
                for (Contact contact : this.contacts) {
                    items.add(contact);
                }
                break;
            }
        }
    }

    /**
     * Uses the same grouping and expansion rules as orderContacts, applied to organizations and
     * their own expanded ID list.
     */
    private void orderOrganizations() {
        switch (this.displayMode.getOrder()) {
            case CATEGORIZED: {
                HashMap<Organization.Category, ArrayList<Organization>> organizationsByCategory = new HashMap<Organization.Category, ArrayList<Organization>>();
                for (Organization organization : this.organizations) {
                    for (Organization.Category organizationCategory : organization.getCategories()) {
                        ArrayList<Organization> categoryMembers = organizationsByCategory.get(organizationCategory);
                        if (categoryMembers == null) {
                            categoryMembers = new ArrayList<Organization>();
                        }
                        categoryMembers.add(organization);
                        organizationsByCategory.put(organizationCategory, categoryMembers);
                    }
                }
                ArrayList<Organization.Category> categories = new ArrayList<Organization.Category>();
                for (Organization.Category organizationCategory : organizationsByCategory.keySet()) {
                    categories.add(organizationCategory);
                }
                Collections.sort(categories);

                for (Organization.Category category : categories) {
                    items.add(category);

                    if (expandedOrganizationCategoryIDs.contains(category.getCanonicalID())) {
                        for (Organization organization : organizationsByCategory.get(category)) {
                            items.add(organization);
                        }
                    }
                }

                break;
            }
            case ALPHABETIC: {
                for (Organization organization : this.organizations) {
                    items.add(organization);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Headers of either kind share type 0 because both use the category layout; contacts are 1
        // and organizations 2, so a recycled view carries the layout its row needs.
        ContactListAdapter.Item item = this.items.get(position);

        if (item instanceof Contact.Category || item instanceof Organization.Category)
            return 0;
        if (item instanceof Contact)
            return 1;
        if (item instanceof Organization)
            return 2;

        // Unknown item type
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position serves as the ID, so IDs shift whenever a header expands or collapses.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactListAdapter.Item item = (ContactListAdapter.Item) this.getItem(position);
        LayoutInflater inflater = LayoutInflater.from(this.context);

        // Each branch inflates its layout only when no view is offered; the view type keeps any
        // offered view on the same layout.
        if (item instanceof Contact.Category) {
            Contact.Category category = (Contact.Category) item;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.category_list_item, parent, false);
            }

            // A new holder is built and tagged on every call, even for a recycled view, so the tag
            // always refers to this view's children.
            CategoryViewHolder categoryViewHolder = new CategoryViewHolder();
            categoryViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            categoryViewHolder.expandedStatusImageView = (ImageView) convertView.findViewById(R.id.expandedStatusImageView);

            convertView.setTag(categoryViewHolder);

            categoryViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));

            categoryViewHolder.nameTextView.setText(category.getName());
            // An expanded header shows the collapse indicator and a folded header shows the expand
            // indicator.
            if (expandedContactCategoryIDs.contains(category.getCanonicalID())) {
                categoryViewHolder.expandedStatusImageView.setImageResource(R.drawable.collapse);
            } else {
                categoryViewHolder.expandedStatusImageView.setImageResource(R.drawable.expand);
            }
        } else if (item instanceof Organization.Category) {
            Organization.Category category = (Organization.Category) item;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.category_list_item, parent, false);
            }

            CategoryViewHolder categoryViewHolder = new CategoryViewHolder();
            categoryViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            categoryViewHolder.expandedStatusImageView = (ImageView) convertView.findViewById(R.id.expandedStatusImageView);

            convertView.setTag(categoryViewHolder);

            categoryViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));

            categoryViewHolder.nameTextView.setText(category.getTitle());
            if (expandedOrganizationCategoryIDs.contains(category.getCanonicalID())) {
                categoryViewHolder.expandedStatusImageView.setImageResource(R.drawable.collapse);
            } else {
                categoryViewHolder.expandedStatusImageView.setImageResource(R.drawable.expand);
            }
        } else if (item instanceof Contact) {
            Contact contact = (Contact) item;
            // Rounds the screen density up and clamps it to 1..3 to choose the thumbnail size,
            // e.g. density 2.625 gives 3, 4.0 gives 3 and 0.75 gives 1.
            int averagePixelsPerDensityUnit = (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density);
            int thumbnailSize = Math.max(1, Math.min(averagePixelsPerDensityUnit, 3));

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
            }

            ContactViewHolder contactViewHolder = new ContactViewHolder();
            contactViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            contactViewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.photoImageView);

            convertView.setTag(contactViewHolder);
            contactViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));

            contactViewHolder.nameTextView.setText(contact.getListName());

            // Picasso loads the thumbnail into the row's image view and shows the no-photo image
            // until it arrives.
            Picasso.with(this.context).load(contact.getThumbnail(thumbnailSize)).placeholder(R.mipmap.no_photo).into(contactViewHolder.photoImageView);
        } else if (item instanceof Organization) {
            Organization organization = (Organization) item;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.organization_list_item, parent, false);
            }

            OrganizationViewHolder organizationViewHolder = new OrganizationViewHolder();
            organizationViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);

            convertView.setTag(organizationViewHolder);
            organizationViewHolder.nameTextView.setTypeface(Configuration.getInstance().getRegularTypeface(this.context));

            organizationViewHolder.nameTextView.setText(organization.getName());
        }

        return convertView;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        // Sorts the caller's list in place and keeps that same list, so later merges also change
        // the caller's list.
        Collections.sort(contacts);

        this.contacts = contacts;
        this.notifyDataSetChanged();
    }

    public void setOrganizations(ArrayList<Organization> organizations) {
        Collections.sort(organizations);

        this.organizations = organizations;
        this.notifyDataSetChanged();
    }

    /*
     Replaces existing Contact and Organization models with the updated models
     from the result set, reusing the existing category instances of matching
     categories.
     */
    public void updateWithResultSet(Provider.ResultSet resultSet) {
        // Each updated contact replaces the first existing contact with the same canonical ID.
        // Updates with no match are dropped, and no existing contact is removed.
        for (Contact updatedContact : resultSet.getContacts()) {
            for (Contact existingContact : this.contacts) {
                if (updatedContact.getCanonicalID() != existingContact.getCanonicalID()) {
                    continue;
                }

                // Within a matched pair, each updated category whose ID matches an existing
                // category is swapped for the existing instance. Grouping and header rows then
                // keep working with the same category objects.
                for (Contact.Category updatedCategory : updatedContact.getCategories()) {
                    for (Contact.Category existingCategory : existingContact.getCategories()) {
                        if (updatedCategory.getCanonicalID() != existingCategory.getCanonicalID()) {
                            continue;
                        }
                        // indexOf finds the slot by equals, so the first category equal to the
                        // updated one is the slot that gets replaced.
                        updatedContact.getCategories().set(updatedContact.getCategories().indexOf(updatedCategory), existingCategory);
                    }
                }
                // Puts the update into the matched contact's slot, and the break ensures at most
                // one existing contact is replaced per update.
                this.contacts.set(this.contacts.indexOf(existingContact), updatedContact);
                break;
            }
        }
        // Organizations are merged by the same rules as contacts.
        for (Organization updatedOrganization : resultSet.getOrganizations()) {
            for (Organization existingOrganization : this.organizations) {
                if (updatedOrganization.getCanonicalID() != existingOrganization.getCanonicalID()) {
                    continue;
                }

                for (Organization.Category updatedCategory : updatedOrganization.getCategories()) {
                    for (Organization.Category existingCategory : existingOrganization.getCategories()) {
                        if (updatedCategory.getCanonicalID() != existingCategory.getCanonicalID()) {
                            continue;
                        }
                        updatedOrganization.getCategories().set(updatedOrganization.getCategories().indexOf(updatedCategory), existingCategory);
                    }
                }
                this.organizations.set(this.organizations.indexOf(existingOrganization), updatedOrganization);
                break;
            }
        }
        // An updated name may move a model in the alphabetic order
        Collections.sort(this.contacts);
        Collections.sort(this.organizations);

        // Rebuilds the rows from the merged and re-sorted lists.
        this.notifyDataSetChanged();
    }

    public void toggleContactCategoryExpansion(Contact.Category category) {
        int categoryID = category.getCanonicalID();
        // contains boxes the int for the lookup. remove needs the explicit Integer so that it
        // removes the value rather than the element at that index.
        if (expandedContactCategoryIDs.contains(categoryID)) {
            expandedContactCategoryIDs.remove(Integer.valueOf(categoryID));
        } else {
            expandedContactCategoryIDs.add(Integer.valueOf(categoryID));
        }
        this.notifyDataSetChanged();
    }

    public void toggleOrganizationCategoryExpansion(Organization.Category category) {
        int categoryID = category.getCanonicalID();
        // Uses the same boxing as the contact toggle, but on the organization ID list.
        if (expandedOrganizationCategoryIDs.contains(categoryID)) {
            expandedOrganizationCategoryIDs.remove(Integer.valueOf(categoryID));
        } else {
            expandedOrganizationCategoryIDs.add(Integer.valueOf(categoryID));
        }
        this.notifyDataSetChanged();
    }


    /**
     * Holds a header row's name and its expand or collapse indicator.
     */
    private static class CategoryViewHolder {
        TextView nameTextView;
        ImageView expandedStatusImageView;
    }

    private static class ContactViewHolder {
        TextView nameTextView;
        ImageView photoImageView;
    }

    private static class OrganizationViewHolder {
        TextView nameTextView;
    }

    /**
     * Marker for everything placed in items; getItemViewType and getView tell the kinds apart with
     * instanceof.
     */
    public interface Item {
    }

}
