package cn.fenvefen.xsqlite;

import java.util.ArrayList;

/**
 * A WHERE clause of "field = value" terms joined by AND. Values are bound as arguments; a null
 * value gives "field is null".
 */
public class Condition {

	private ArrayList<String> fields = new ArrayList<String>();
	private ArrayList<Object> values = new ArrayList<Object>();

	public Condition() {
	}

	public Condition rawAdd(String field, Object value) {
		fields.add(field);
		values.add(value);
		return this;
	}

	/**
	 * The clause without "where", or null when no term was added (all rows).
	 */
	public String getWhere() {
		if (fields.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sb.append(" and ");
			}
			sb.append(fields.get(i));
			sb.append(values.get(i) == null ? " is null" : "=?");
		}
		return sb.toString();
	}

	/**
	 * The bound arguments, in the order of the "?" in getWhere(); null when there are none.
	 */
	public String[] getArgs() {
		ArrayList<String> args = new ArrayList<String>();
		for (Object value : values) {
			if (value instanceof Boolean) {
				args.add(((Boolean) value) ? "1" : "0");
			} else if (value != null) {
				args.add(value.toString());
			}
		}
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}
}
