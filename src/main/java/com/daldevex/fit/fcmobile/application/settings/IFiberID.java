/*
 * Contract for a fiber label source: name, index and increment properties, and a toString that
 * joins the name and index with a FieldSeparator.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;

public interface IFiberID extends INotifyPropertyChanged
{
	String getFiberName();

	void setFiberName(String value);

	int getIndex();

	void setIndex(int value);

	int getIncrement();

	void setIncrement(int value);

	String toString(FieldSeparator fieldSeparator);
}
