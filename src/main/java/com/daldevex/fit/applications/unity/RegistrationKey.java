/*
 * Pairs a type with a name and gives it value equality. Two keys with equal type and name,
 * including both null, are equal and hash alike, because the hash XORs the two parts' hashes and a
 * null part adds zero.
 */
package com.daldevex.fit.applications.unity;

public class RegistrationKey
{
	private Class<?> _type;
	private String _name;

	public RegistrationKey(Class<?> type, String name)
	{
		_type = type;
		_name = name;
	}

	public Class<?> getType()
	{
		return _type;
	}

	public String getName()
	{
		return _name;
	}

	@Override
	public int hashCode()
	{
		int hash = 0;
		if (_type != null)
		{
			hash = _type.hashCode();
		}

		if (_name != null)
		{
			hash = hash ^ _name.hashCode();
		}

		return hash;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof RegistrationKey))
		{
			return false;
		}

		RegistrationKey key = (RegistrationKey) other;
		return (_type == null ? key._type == null : _type.equals(key._type))
				&& (_name == null ? key._name == null : _name.equals(key._name));
	}
}
