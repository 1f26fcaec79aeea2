/*
 * Unchecked cast of the intent's parcelable extra to the requested type T.
 */
package com.daldevex.fit.hacks.interop;

import android.content.Intent;

class ParcelableTConverter<T> implements IConverter<T>
{
	public T convert(Intent intent)
	{
		return (T)Intents.CONVERTER_PARCELABLE.convert(intent);
	}			
}
