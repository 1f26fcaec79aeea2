/*
 * Decides equality between loosely typed values: boxed numbers of any type compare by value,
 * strings, booleans and enums by content, other comparable objects of related classes through
 * compareTo, and anything else by reference.
 */
package com.daldevex.fit.dotnet;

public class SmartEqualityComparer implements IEqualityComparer<Object> {
	public static boolean isNumber(Object n) {
		return (n instanceof Byte) || (n instanceof Short)
				|| (n instanceof Integer) || (n instanceof Long)
				|| (n instanceof Float) || (n instanceof Double);
	}

	public static double unboxNumber(Object n) {
		if (isNumber(n)) {
			if (n instanceof Byte)
				return ((Byte) n).byteValue();
			else if (n instanceof Short)
				return ((Short) n).shortValue();
			else if (n instanceof Integer)
				return ((Integer) n).intValue();
			else if (n instanceof Long)
				return ((Long) n).longValue();
			else if (n instanceof Float)
				return ((Float) n).floatValue();
			else if (n instanceof Double)
				return ((Double) n).doubleValue();
		}

		// Non-numbers yield Double.MIN_VALUE, the smallest positive double; areEqual only calls
		// this after isNumber passes.
		return Double.MIN_VALUE;
	}

	@Override
	public boolean Equals(Object x, Object y) {
		return areEqual(x, y);
	}

	public static boolean areEqual(Object x, Object y) {
		boolean isEqual = true;

		if (x == null && y == null)
			isEqual = true;
		else if ((x == null) != (y == null))
			isEqual = false;
		else {
			// both are non-null from here down...
			if (x instanceof String && y instanceof String) {
				isEqual = ((String) x).equals(y);
			} else if (isNumber(x) && isNumber(y)) {
				double xd = SmartEqualityComparer.unboxNumber(x);
				double yd = SmartEqualityComparer.unboxNumber(y);

				// Integral pairs compare as long to keep full precision: Long 9007199254740993 and
				// 9007199254740992 differ as longs but both become 9007199254740992.0 as doubles.
				if (!(x instanceof Float || x instanceof Double || y instanceof Float || y instanceof Double))
					isEqual = ((Number) x).longValue() == ((Number) y).longValue();
				else
					isEqual = (xd == yd);
			} else if (x instanceof Boolean && y instanceof Boolean) {
				boolean xd = ((Boolean) x).booleanValue();
				boolean yd = ((Boolean) y).booleanValue();

				isEqual = (xd == yd);
			} else if (x instanceof Enum && y instanceof Enum) {
				Enum xe = (Enum) x, ye = (Enum) y;
				isEqual = xe.getDeclaringClass().equals(ye.getDeclaringClass())
						&& xe.compareTo(ye) == 0;
			} else if (x instanceof Comparable && y instanceof Comparable
					&& x.getClass().isAssignableFrom(y.getClass())) {
				// Reached only when y's class is x's class or a subclass of it, so swapping the
				// arguments can change which branch runs.
				Comparable xc = (Comparable) x, yc = (Comparable) y;
				isEqual = xc.compareTo(yc) == 0;
			} else {
				// Everything else, such as a string against a number, is equal only by identity.
				isEqual = (x == y);
			}
		}
		return isEqual;
	}
}
