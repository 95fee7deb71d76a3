package net.renretix.olddatatrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattens the older version's JSON answers into string maps: the values of nested objects are put
 * into the same map under their own keys, arrays are kept as their JSON text.
 */
public class JsonParser {

	/**
	 * The object's values put into map (a new one when null).
	 *
	 * @throws IllegalArgumentException when json is not a JSON object
	 */
	public static Map<String, String> IteratorJsonSingle(String json, Map<String, String> map) {
		if (map == null) {
			map = new HashMap<String, String>();
		}
		try {
			iterate(new JSONObject(json), map);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a json object: " + json, e);
		}
		return map;
	}

	/**
	 * Each object of the array, flattened, added to list (a new one when null); text that is not a
	 * JSON array gives no items.
	 */
	public static ArrayList<Map<String, String>> IteratorJsonArr(String json, ArrayList<Map<String, String>> list) {
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
		}
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.optJSONObject(i);
				if (item != null) {
					Map<String, String> map = new HashMap<String, String>();
					iterate(item, map);
					list.add(map);
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	private static void iterate(JSONObject obj, Map<String, String> map) throws JSONException {
		Iterator<?> keys = obj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object value = obj.get(key);
			if (value instanceof JSONObject) {
				iterate((JSONObject) value, map);
			} else if (value != JSONObject.NULL) {
				map.put(key, value.toString());
			}
		}
	}
}
