/*
 * Wraps an org.json object, offering string and long puts and a lenient string get, and rethrows
 * any JSONException from put as IllegalArgumentException.
 */
package org.ralmeza.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over org.json whose calls throw no checked exception.
 */
public class JsonObject {
	
	/**
	 * This field is package-private so that JsonArray can store and wrap the underlying object
	 * directly.
	 */
	final JSONObject object;
	
	public JsonObject() {
		
		this(new JSONObject());
	}
	
	/**
	 * JsonArray uses this constructor to wrap an element, and the element may be null.
	 */
	JsonObject(JSONObject object) {
		
		this.object= object;
	}
	
	public void put(String name, String value) {
		
		set(name, value);
	}
	
	public void put(String name, long value) {
		
		set(name, value);
	}
	
	/**
	 * Both puts go through here so the exception handling lives in one place. A repeated name
	 * replaces the earlier value.
	 */
	private void set(String name, Object value) {
		
		try {
			
			object.put(name, value);
		}catch(JSONException e) {
			
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Gives the value as a string, or an empty string when the name is missing.
	 */
	public String getString(String name) {
		
		return object.optString(name);
	}
	
}
