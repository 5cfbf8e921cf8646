/*
 * Wraps an org.json array, turning its parse failure into an unchecked exception and handing each
 * element back as a JsonObject.
 */
package org.ralmeza.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array over org.json whose calls throw no checked exception.
 */
public class JsonArray {
	
	private final JSONArray array;
	
	/**
	 * Text that is not a JSON array throws IllegalArgumentException.
	 */
	public JsonArray(String json) {
		
		try {
			
			array= new JSONArray(json);
		}catch(JSONException e) {
			
			throw new IllegalArgumentException(e);
		}
	}
	
	public void add(JsonObject obj) {
		
		// Stores the JSONObject held by the wrapper, reaching JsonObject's package-private field.
		array.put(obj.object);
	}
	
	public JsonObject get(int index) {
		
		// optJSONObject gives null for an index out of range or an element that is not an object,
		// and the wrapper then holds that null.
		return new JsonObject(array.optJSONObject(index));
	}
	
	public int length() {
		
		return array.length();
	}
	
	@Override
	public String toString() {
		
		return array.toString();
	}
	
}
