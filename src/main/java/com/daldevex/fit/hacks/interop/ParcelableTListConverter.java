/*
 * Copies the intent's parcelable list extra into a new list, casting each element to T without
 * checking it.
 */
package com.daldevex.fit.hacks.interop;

import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

class ParcelableTListConverter<T> implements IConverter<List<T>>
{
	public List<T> convert(Intent intent)
	{
		List<T> values = new ArrayList<T>();
		List<Parcelable> parcels = Intents.CONVERTER_PARCELABLE_LIST.convert(intent);
		for (Parcelable p : parcels)
		{
			values.add((T)p);
		}
		return values;	
	}
}
