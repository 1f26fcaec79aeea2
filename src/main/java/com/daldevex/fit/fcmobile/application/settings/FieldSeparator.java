/*
 * The separators available for joining parts of a fiber label. Each pairs its text with a numeric
 * id that findById maps back to the value.
 */
package com.daldevex.fit.fcmobile.application.settings;

public enum FieldSeparator
{
	Dot(".", 0),
	Dash("-", 1),
	Underscore("_", 2),
	Space(" ", 3),
	None("", 4);

	private String _stringValue;
	private int _id;

	private FieldSeparator(String stringValue, int id)
	{
		_stringValue = stringValue;
		_id = id;
	}

	public String getStringValue()
	{
		return _stringValue;
	}

	public int getId()
	{
		return _id;
	}

	/**
	 * Maps an id back to its value. Any id outside 0 to 3, such as 9 or -1, returns None, the
	 * empty separator.
	 */
	public static FieldSeparator findById(int val)
	{
		switch (val)
		{
			case 0:
				return Dot;
			case 1:
				return Dash;
			case 2:
				return Underscore;
			case 3:
				return Space;
			default:
				return None;
		}
	}
}
