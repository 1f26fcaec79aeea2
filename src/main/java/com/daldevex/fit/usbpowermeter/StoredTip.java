/*
 * Represents a named tip with a float offset, compared by name and offset. IsValidName checks the
 * naming rules, but the constructor only logs a failure and keeps the name anyway.
 */
package com.daldevex.fit.usbpowermeter;

import android.util.Log;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class StoredTip
{
	public String _name;
	public float _offset;

	public StoredTip(String name, float offset)
	{
		if (IsValidName(name) == false)
		{
			Log.i("FiberChekMobile", "Name must be: not be null or empty, length 12 or less, only printable ASCII characters, and no leading or trailing white space");
		}
		_name = name;
		_offset = offset;
	}

	private void setName(String value)
	{
		_name = value;
	}

	public String getName()
	{
		return _name;
	}

	private void setOffset(float value)
	{
		_offset = value;
	}

	public float getOffset()
	{
		return _offset;
	}

	public static boolean IsValidName(String name)
	{
		// The whitespace test relies on String.trim returning the same object when nothing is
		// removed, so " Tip" yields a new string and fails the == check.
		boolean result = false;

		// Must not be null or empty
		// Length 12 or less
		// Only printable ASCII characters
		// No leading or trailing white space
		if ((name != null) && (name.length() != 0) && (name.length() <= 12) && (name.trim() == name))
		{
			// Accepts characters from space through tilde, the printable ASCII range; "Tip 1"
			// passes, while a tab or an accented letter returns false at the first such character.
			for (int i = 0; i < name.length(); i++)
			{
				if ((name.charAt(i) < ' ') || (name.charAt(i) > '~'))
				{
					return result;
				}
			}
			result = true;
		}

		return result;
	}

	public boolean equals(Object obj)
	{
		boolean result;

		if (!(obj instanceof StoredTip))
			result = false;
		else if (obj == this)
			result = true;
		else
		{
			StoredTip rhs = (StoredTip) obj;
			result = new EqualsBuilder().append(_name, rhs.getName()).append(_offset, rhs.getOffset()).isEquals();
		}

		return result;
	}

	public int hashCode()
	{
		// Hashes the same two fields that equals compares, so equal tips get equal hash codes.
		return new HashCodeBuilder(17, 31).append(_name).append(_offset).toHashCode();
	}
}
