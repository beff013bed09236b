/*
 * Models a configurable attribute parsed from JSON. It holds a label, the model class names it
 * applies to, and a filter definition built from its nested filter_definition object. Before that
 * object is parsed, its key is set to attribute_<id> and its label to the attribute's label.
 * appliesForModel tells callers whether the attribute is relevant to a given model class.
 */
package com.velderex.ConferenceApp.Models;

import android.support.annotation.NonNull;

import com.velderex.ConferenceApp.CanonicallyIdentifiable;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attribute extends CanonicallyIdentifiable implements Serializable {

	private String label;
	private ArrayList<String> models;
	private Filter.Definition filterDefinition;

	@NonNull
	public static ArrayList<Attribute> fromJSON(@NonNull JSONArray jsonArray, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
		ArrayList<Attribute> attributes = new ArrayList<>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Attribute attribute = Attribute.fromJSON(jsonObject, resultSet, urlBase);
				if (attribute != null) {
					attributes.add(attribute);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attributes;
	}

	@NonNull
	public static Attribute fromJSON(@NonNull JSONObject jsonObject, @NonNull Provider.ResultSet resultSet, @NonNull String urlBase) {
		try {
			int attributeID = jsonObject.getInt("id");
			String label = jsonObject.getString("label");
			ArrayList<String> models = new ArrayList<>();
			JSONArray jsonArray = jsonObject.getJSONArray("models");
			for (int i = 0; i < jsonArray.length(); i++) {
				models.add(jsonArray.getString(i));
			}
			JSONObject filterDefinitionJSONObject = jsonObject.getJSONObject("filter_definition");
			// For id 12 the key becomes "attribute_12"; Locale.US keeps the digits ASCII. This put
			// changes the caller's JSON object in place.
			filterDefinitionJSONObject.put("key", String.format(Locale.US, "attribute_%d", attributeID));
			filterDefinitionJSONObject.put("label", label);
			Filter.Definition filterDefinition = Filter.Definition.fromJSON(filterDefinitionJSONObject, resultSet, urlBase);

			return new Attribute(attributeID, label, models, filterDefinition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when any required field is missing or has the wrong type; the array parser skips
		// such entries.
		return null;
	}

	public Attribute(int attributeID, String label, ArrayList<String> models, Filter.Definition filterDefinition) {
		this.canonicalID = attributeID;
		this.label = label;
		this.models = models;
		this.filterDefinition = filterDefinition;
	}

	public Filter.Definition getFilterDefinition() {
		return filterDefinition;
	}

	/**
	 * Exact, case-sensitive comparison with each stored name; an empty models list always gives
	 * false.
	 */
	public boolean appliesForModel(String modelClassName) {
		for (String model : models) {
			if (modelClassName.equals(model)) {
				return true;
			}
		}
		return false;
	}

}
