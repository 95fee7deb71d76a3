package net.renretix.olddatatrans;

import java.util.Map;

/**
 * Parsed answer of the older version's web service, read by key.
 */
public interface IEntityData {
	void putData(Map<String, String> data);

	/**
	 * The value as an int, -1 when missing or not a number.
	 */
	int getIntValue(String key);

	/**
	 * The value, "" when missing.
	 */
	String getStrValue(String key);
}
