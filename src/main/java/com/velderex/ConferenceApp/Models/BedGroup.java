/*
 * Describes a group of beds at a location: its name, its maximum capacity, an optional current
 * capacity and its attribute values, all parsed from JSON. checkAvailability turns the current
 * capacity into a three-way status, and UNKNOWN means no current figure was supplied. The list
 * parser builds one group per JSON object and leaves out entries that fail to parse.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BedGroup extends CanonicallyIdentifiable implements Serializable {

	public enum Availability {
		AVAILABLE,
		UNAVAILABLE,
		UNKNOWN
	}

	private String name;
	private int maximumCapacity;
	/**
	 * null means no current figure was supplied; checkAvailability reports it as UNKNOWN.
	 */
	@Nullable
	private Integer currentCapacity;
	private ArrayList<AttributeValue> attributeValues;
	private int locationID;

	@NonNull
	public static ArrayList<BedGroup> fromJSON(@NonNull JSONArray jsonArray, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
		ArrayList<BedGroup> bedGroups = new ArrayList<>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				BedGroup bedGroup = fromJSON(jsonObject, resultSet, urlBase);
				if (bedGroup != null) {
					bedGroups.add(bedGroup);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bedGroups;
	}

	@Nullable
	public static BedGroup fromJSON(@NonNull JSONObject jsonObject, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
		try {
			int id = jsonObject.getInt("id");
			String name = jsonObject.getString("name");
			int maximumCapacity = jsonObject.getInt("maximum_capacity");
			Integer currentCapacity = null;
			// isNull is true both for an explicit JSON null and for a missing key, so either case
			// leaves the capacity null.
			if (!jsonObject.isNull("current_capacity")) {
				currentCapacity = jsonObject.getInt("current_capacity");
			}
			// attribute_values must be present, or the whole group fails; malformed entries inside
			// it are dropped by AttributeValue's parser.
			ArrayList<AttributeValue> attributeValues = AttributeValue.fromJSON(jsonObject.getJSONArray("attribute_values"), resultSet, urlBase);
			int locationID = jsonObject.getInt("location_id");

			return new BedGroup(id, name, maximumCapacity, currentCapacity, attributeValues, locationID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public BedGroup(int id, @NonNull String name, int maximumCapacity, @Nullable Integer currentCapacity, @NonNull ArrayList<AttributeValue> attributeValues, int locationID) {
		this.canonicalID = id;
		this.name = name;
		this.maximumCapacity = maximumCapacity;
		this.currentCapacity = currentCapacity;
		this.attributeValues = attributeValues;
		this.locationID = locationID;
	}

	/**
	 * Uses only the current capacity, never maximumCapacity. null gives UNKNOWN, 5 gives
	 * AVAILABLE, and 0 or any negative count gives UNAVAILABLE.
	 */
	public Availability checkAvailability() {
		if (currentCapacity == null) {
			return Availability.UNKNOWN;
		} else if (currentCapacity > 0) {
			return Availability.AVAILABLE;
		} else {
			return Availability.UNAVAILABLE;
		}
	}

	public int getLocationID() {
		return locationID;
	}

	public String getName() {
		return name;
	}

	public int getMaximumCapacity() {
		return maximumCapacity;
	}

	@Nullable
	public Integer getCurrentCapacity() {
		return currentCapacity;
	}

	public ArrayList<AttributeValue> getAttributeValues() {
		return attributeValues;
	}

}
