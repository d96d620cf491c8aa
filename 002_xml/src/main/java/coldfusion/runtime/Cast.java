package coldfusion.runtime;

public class Cast {
	/**
	 * A Boolean, "true"/"false"/"yes"/"no" or a number (zero is false); anything else gives the
	 * default.
	 */
	public static boolean _boolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String str = String.valueOf(value).trim();
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes")) {
			return true;
		}
		if (str.equalsIgnoreCase("false") || str.equalsIgnoreCase("no")) {
			return false;
		}
		try {
			return Double.parseDouble(str) != 0;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** A Number or numeric text; anything else throws NumberFormatException. */
	public static int _int(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return (int) Double.parseDouble(String.valueOf(value).trim());
	}
}
