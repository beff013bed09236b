/*
 * A single value of an attribute, parsed from JSON with its own id, the id of its attribute and
 * the value text. Two instances count as equal when their attribute id and value text match,
 * whatever their own ids, so they can serve as set members or map keys for grouping.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velderex.ConferenceApp.Adapters.LocationListAdapter;
import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeValue extends CanonicallyIdentifiable implements Serializable, LocationListAdapter.Item {

	private int attributeID;
	private String value;

	@NonNull
	public static ArrayList<AttributeValue> fromJSON(@NonNull JSONArray jsonArray, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
		ArrayList<AttributeValue> attributeValues = new ArrayList<>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				AttributeValue attributeValue = fromJSON(jsonObject, resultSet, urlBase);
				if (attributeValue != null) {
					attributeValues.add(attributeValue);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attributeValues;
	}

	@Nullable
	public static AttributeValue fromJSON(@NonNull JSONObject jsonObject, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
		try {
			int id = jsonObject.getInt("id");
			int attributeID = jsonObject.getInt("attribute_id");
			String value = jsonObject.getString("value");
			return new AttributeValue(id, attributeID, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public AttributeValue(int id, int attributeID, String value) {
		this.canonicalID = id;
		this.attributeID = attributeID;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public int getAttributeID() {
		return attributeID;
	}

	@Override
	public boolean equals(Object obj) {
		// canonicalID is ignored, so values with ids 5 and 9 but the same attribute and text are
		// equal.
		if (obj instanceof AttributeValue) {
			AttributeValue other = (AttributeValue) obj;
			int otherAttributeID = other.getAttributeID();
			String otherValue = other.getValue();

			if (this.attributeID == otherAttributeID && this.value.equals(otherValue)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals. For attributeID 3 and value "a": 31 * 3 + 97 = 190.
		return 31 * attributeID + value.hashCode();
	}

}
