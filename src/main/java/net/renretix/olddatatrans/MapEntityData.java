/*
 * Keeps the parsed answer's values in one string map; putData merges into it, so a later key
 * overwrites an earlier one.
 */
package net.renretix.olddatatrans;

import java.util.HashMap;
import java.util.Map;

public class MapEntityData implements IEntityData {
	private Map<String, String> data = new HashMap<String, String>();

	@Override
	public void putData(Map<String, String> data) {
		this.data.putAll(data);
	}

	@Override
	public int getIntValue(String key) {
		try {
			// A missing key fails on trim, and text like "12x" fails to parse; the catch turns
			// both into -1.
			return Integer.parseInt(data.get(key).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public String getStrValue(String key) {
		String value = data.get(key);
		return value == null ? "" : value;
	}
}
