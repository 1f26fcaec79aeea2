/*
 * Classifies a class or object into a coarse type code by exact match on the listed wrapper
 * classes and String, with enum classes as Enum and all else as Object.
 */
package com.daldevex.fit.dotnet;

public enum TypeCode {
	Boolean, Byte, Character, Short, Integer, Long, Double, String, Enum, Object,

	;

	public static TypeCode getCode(Class<?> cls) {
		return (cls == java.lang.Boolean.class ? Boolean : cls == java.lang.Byte.class ? Byte :
			cls == java.lang.Character.class ? Character : cls == java.lang.Short.class ? Short :
			cls == java.lang.Integer.class ? Integer : cls == java.lang.Long.class ? Long :
			cls == java.lang.Double.class ? Double : cls == java.lang.String.class ? String :
			cls.isEnum() ? Enum : Object);
	}

	public static TypeCode getCode(Object item) {
		if (item != null) {
			Class<?> cls = item.getClass();

			return TypeCode.getCode(cls);
		}

		// Null maps to Object.
		return TypeCode.Object;
	}
}
