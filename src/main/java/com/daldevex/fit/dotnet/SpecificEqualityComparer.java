/*
 * Null-aware equality that compares strings, boxed numbers, booleans and enums with their own
 * equals and everything else by reference.
 */
package com.daldevex.fit.dotnet;

public class SpecificEqualityComparer {
	public static SpecificEqualityComparer Instance = new SpecificEqualityComparer();

	private static boolean IsNumberType(Class t) {
		return t == Byte.class || t == Character.class
				|| t == Double.class || t == Integer.class
				|| t == Long.class || t == Float.class
				|| t == Short.class;
	}

	

	public boolean Equals(Object x, Object y) {
		// Both null?
		if (x == null && y == null) {
			return true;
		}

		else if ((x == null) != (y == null)) {
			// Only 1 null
			return false;
		}

		// Both non-null...
		else {
			if (x instanceof String && y instanceof String) {
				return ((String) x).equals((String) y);
			} else if (IsNumberType(x.getClass())
					&& IsNumberType(y.getClass())) {
				// Boxed equals also checks the class, so Integer 1 and Long 1 are unequal;
				// Character counts as a number here.
				return x.equals(y);
			} else if (x instanceof Boolean && y instanceof Boolean) {
				return x.equals(y);
			} else if (x instanceof java.lang.Enum
					&& y instanceof java.lang.Enum) {
				return ((java.lang.Enum) x).equals((java.lang.Enum) y);
			} else if (x == y) {
				return true;
			}
		}

		return false;
	}
}
