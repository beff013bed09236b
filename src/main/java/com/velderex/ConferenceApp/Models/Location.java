/*
 * Turns venue records from a JSON payload into Location objects that the location list adapter can
 * show. The array form walks the elements and hands each one to the object form. The object form
 * reads the fields, builds a content URL from the given base, and passes the nested attribute
 * values to AttributeValue with the same result set and base. A record that fails to parse becomes
 * null and is left out, and the rest are kept in input order.
 */
package com.velderex.ConferenceApp.Models;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends CanonicallyIdentifiable implements LocationListAdapter.Item, Serializable {
    @NonNull
    private String name;
    @NonNull
    private String address1;
    @Nullable
    private String address2;
    @NonNull
    private String postalCode;
    @NonNull
    private String city;
    @NonNull
    private double latitude;
    @NonNull
    private double longitude;
    @NonNull
    private int organizationID;
    @NonNull
    private String contentURL;

    /**
     * Filled from the record's "attribute_values" array by AttributeValue.fromJSON, in the order
     * that method returns them.
     */
    @NonNull
    private ArrayList<AttributeValue> attributeValues;

    @Nullable
    static public ArrayList<Location> fromJSON(JSONArray jsonArray, Provider.ResultSet resultSet, String urlBase) {
        ArrayList<Location> locations = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject locationJSON = jsonArray.getJSONObject(i);
                Location location = fromJSON(locationJSON, resultSet, urlBase);
                if (location != null) {
                    locations.add(location);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locations;
    }

    @Nullable
    static public Location fromJSON(JSONObject jsonLocation, Provider.ResultSet resultSet, String urlBase) {
        try {
            int id = jsonLocation.getInt("id");
            String name = jsonLocation.getString("name");
            String address1 = jsonLocation.getString("address1");
            String address2 = null;
            if (jsonLocation.has("address2")) {
                address2 = jsonLocation.getString("address2");
            }
            String postalCode = jsonLocation.getString("postal_code");
            String city = jsonLocation.getString("city");
            double latitude = jsonLocation.getDouble("latitude");
            double longitude = jsonLocation.getDouble("longitude");
            int organizationID = jsonLocation.getInt("organization_id");
            String contentURL;
            // A base starting with "http" (so "https" too) is treated as remote and joined with a
            // slash: a base ending in "/api" with a content_url of "venue/3.html" gives
            // ".../api/venue/3.html". Any other base is taken as a local directory, and the joined
            // file path is turned into a file URI string.
            if (urlBase.startsWith("http")) {
                contentURL = urlBase + "/" + jsonLocation.getString("content_url");
            } else {
                contentURL = Uri.fromFile(new File(urlBase, jsonLocation.getString("content_url"))).toString();
            }
            ArrayList<AttributeValue> attributeValues = AttributeValue.fromJSON(jsonLocation.getJSONArray("attribute_values"), resultSet, urlBase);
            return new Location(id, name, address1, address2, postalCode, city, latitude, longitude, organizationID, contentURL, attributeValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Location(int id,
                    String name,
                    String address1,
                    String address2,
                    String postalCode,
                    String city,
                    double latitude,
                    double longitude,
                    int organizationID,
                    String contentURL,
                    ArrayList<AttributeValue> attributeValues) {
        // canonicalID is the field inherited from CanonicallyIdentifiable, and getCanonicalID
        // below reads it through the base class.
        this.canonicalID = id;
        this.name = name;
        this.address1 = address1;
        this.address2 = address2;
        this.postalCode = postalCode;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.organizationID = organizationID;
        this.contentURL = contentURL;
        this.attributeValues = attributeValues;
    }

    @Override
    public int getCanonicalID() {
        return super.getCanonicalID();
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getAddress1() {
        return address1;
    }

    @Nullable
    public String getAddress2() {
        return address2;
    }

    @NonNull
    public String getPostalCode() {
        return postalCode;
    }

    @NonNull
    public String getCity() {
        return city;
    }

    @NonNull
    public double getLatitude() {
        return latitude;
    }

    @NonNull
    public double getLongitude() {
        return longitude;
    }

    @NonNull
    public int getOrganizationID() {
        return organizationID;
    }

    @NonNull
    public String getContentURL() {
        return contentURL;
    }

    @NonNull
    public ArrayList<AttributeValue> getAttributeValues() {
        return attributeValues;
    }
}
