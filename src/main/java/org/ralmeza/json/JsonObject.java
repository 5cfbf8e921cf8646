package org.ralmeza.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over org.json whose calls throw no checked exception.
 */
public class JsonObject {
	
	final JSONObject object;
	
	public JsonObject() {
		
		this(new JSONObject());
	}
	
	JsonObject(JSONObject object) {
		
		this.object= object;
	}
	
	public JsonObject put(String name, String value) {
		
		try {
			
			object.put(name, value);
		}catch(JSONException e) {
			
			throw new IllegalArgumentException(e);
		}
		
		return this;
	}
	
	public JsonObject put(String name, long value) {
		
		try {
			
			object.put(name, value);
		}catch(JSONException e) {
			
			throw new IllegalArgumentException(e);
		}
		
		return this;
	}
	
	/**
	 * Gives the value as a string, or an empty string when the name is missing.
	 */
	public String getString(String name) {
		
		return object.optString(name);
	}
	
}
