/*
 * Represents an editable tip as a name and a float offset. It keeps the values it was created with
 * so that getHasChanges can tell whether edits need persisting. Setters raise PropertyChanged only
 * when the value differs, and ToStoredTip turns the current values back into a StoredTip.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;

import java.util.Objects;

public class PowerChekTip implements INotifyPropertyChanged{
	
	/**
	 * The no-arg form leaves the name null and both offsets 0, so getHasChanges is false until a
	 * setter changes something.
	 */
	public PowerChekTip(){};
	public PowerChekTip(StoredTip storedTip)
	{
		_originalName = storedTip.getName();
		_name = _originalName;
		_originalOffset = storedTip.getOffset();
		_offset = _originalOffset;
	}
	
	public PowerChekTip(String name, float offset)
	{
		_originalName = name;
		_name = name;
		_originalOffset = offset;
		_offset = offset;
	}
	private PropertyChangedEvent _propertyChanged = new PropertyChangedEvent();
	@Override
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propertyChanged;
	}
	
	private void NotifyPropertyChanged(String propertyName)
	{
		if (_propertyChanged != null)
			_propertyChanged.Invoke(this, new PropertyChangedEventArgs(propertyName));
	}
	
	/// Converts this <see cref="PowerChekTip"/> instance to a <see cref="StoredTip"/> instance
	public StoredTip ToStoredTip()
	{
		return new StoredTip(_name, _offset);
	}
	
	private String _originalName;
	public void setName(String value)
	{
		// This compares String references, not contents, so an equal but distinct String still
		// fires a Name notification, while getHasChanges, which uses Objects.equals, reports no
		// change.
		if (_name != value)
		{
			_name = value;
			NotifyPropertyChanged("Name");
		}
	}public String getName(){
		return _name;
	}private String _name;

	private float _originalOffset;
	public void setOffset(float value)
	{
		if (_offset != value)
		{
			_offset = value;
			NotifyPropertyChanged("Offset");
		}
	}public float getOffset(){
		return _offset;
	}private float _offset;

	/// <summary>
	/// Gets a value indicating whether this instance has changes (and thus needs to be persisted).
	/// </summary>
	/// <value>
	/// <c>true</c> if this instance has changes; otherwise, <c>false</c>.
	/// </value>
	public boolean getHasChanges()
	{
		return (!Objects.equals(_name, _originalName) || _offset != _originalOffset);
	}
	@Override
	public String toString()
	{
		// Offset is shown with two decimals in the default locale, e.g. name A with offset 1.5
		// gives "A: 1.50".
		return _name + ": " + String.format("%.2f", _offset);
	}
	}
