/*
 * Unchecked cast of the intent's serializable extra to the requested type T.
 */
package com.daldevex.fit.hacks.interop;

import android.content.Intent;

class SerializableTConverter<T> implements IConverter<T>
{
	public T convert(Intent intent)
	{
		return (T)Intents.CONVERTER_SERIALIZABLE.convert(intent);
	}
}
