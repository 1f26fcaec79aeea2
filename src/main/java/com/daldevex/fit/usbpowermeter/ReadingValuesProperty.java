/*
 * Exposes reading-values messages from a device as a read-only property and as an event. For each
 * ReadingValues message, FirstChanceHandler makes sure the device type has been requested, wraps
 * the payload with that type in a ReadingsWrapper and marks the property initialized.
 * LastChanceHandler raises MessageReceived with the message data as IReadingValues.
 * MyReadingValues is a snapshot copy whose reading type is fixed at construction by
 * ReadingValue.DetermineReadingType.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.IDeviceEvent;
import com.daldevex.fit.devices.ISendInterfaceMessage;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.ReadOnlyDeviceProperty;
import com.daldevex.fit.dotnet.ActionTDelegate;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.PropertyBag;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnetcommons.Utils;

public class ReadingValuesProperty extends ReadOnlyDeviceProperty<IReadingValues> implements IDeviceEvent<EventArgsT<IReadingValues>> {

	private ActionTDelegate<EventArgsT<IReadingValues>> _messageReceivedEvent = new ActionTDelegate<>();	
	private DeviceTypeProperty _deviceTypeProp;
	
	/// <summary>
	/// Class Constructor
	/// </summary>
	/// <param name="msgSender"></param>
	public ReadingValuesProperty(DeviceTypeProperty deviceTypeProp, ISendInterfaceMessage msgSender)
	{
		// Starts from a default ReadingValue, which reports Invalid, until the first message
		// arrives.
		super(IReadingValues.class, "ReadingValues", OPMMessageTypes.ReadingValues, msgSender, new ReadingValue(), null);
		_deviceTypeProp = deviceTypeProp;
	}

	/// <summary>
	/// Gets the event that is triggered when a new Reading Values message occurs
	/// </summary>
	/// <value>Message received event</value>
	
	public ActionTDelegate<EventArgsT<IReadingValues>> MessageReceived() {return _messageReceivedEvent; }

	/// <summary>
	/// Sets the first chance message handler.
	/// </summary>
	/// <param name="msg">Interface message</param>
	@Override
	protected void FirstChanceHandler(Ref<InterfaceMessage> msg)
	{
		// Null messages and other message types pass through untouched.
		if (msg.item != null && msg.item.getMessageType() == OPMMessageTypes.ReadingValues)
		{
			// If the device type is not yet known, it is requested and this thread blocks for 200
			// ms; the wrapper is built afterwards with whatever getValue returns at that point.
			if (!_deviceTypeProp.getValueInitialized()) {
				// don't know the device type yet...
				// need to get device type value.
				
				_deviceTypeProp.RequestValue();
				try 
				{
					Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					// An interrupt only ends the wait early; the stack trace is printed and the
					// message is still processed.
					e.printStackTrace();
				}
			}
			
			IReadingValues values = new ReadingsWrapper((IReadingValues) msg.item.getData(), _deviceTypeProp.getValue());
			// Replacing msg.item through the Ref means that later handlers see the wrapped values
			// instead of the raw payload.
			msg.item = new InterfaceMessage(msg.item.getMessageType(), values);
			
			// Flag the property as having a value
			super.setValueInitialized(true);
		}
	}

	/// <summary>
	/// Sets the last chance message handler.
	/// </summary>
	/// <param name="msg">Interface message</param>
	@Override
	protected void LastChanceHandler(Ref<InterfaceMessage> msg)
	{
		_messageReceivedEvent.Invoke(new EventArgsT<IReadingValues>(Utils.as(msg.item.getData(), IReadingValues.class)));
	}
	
	/**
	 * Snapshot of another IReadingValues: each field is copied, the aux bag is copied into a new
	 * PropertyBag, and the reading type is computed once from the copied fields.
	 */
	static class MyReadingValues implements IReadingValues
	{
	
		public MyReadingValues(IReadingValues source, DeviceType deviceType)
		{
			this._frequency = source.getFrequency();
			this._isAutoWavelength = source.getIsAutoWavelength();
			this._isRefMode = source.getIsRefMode();
			this._isWattsMode = source.getIsWattsMode();
			this._isThresholdExceeded = source.getIsThresholdExceeded();
			this._reading = source.getReading();
			this._resistorValue = source.getResistorValue();
			this._temperature = source.getTemperatureValue();
			this._wavelength = source.getWavelength();
			this._auxInfo = new PropertyBag();
			((PropertyBag)_auxInfo).CopyFrom(source.getAuxInfo());
			// Passing this works because every field the classifier reads has already been
			// assigned above.
			_readingType = ReadingValue.DetermineReadingType(this, deviceType);
		}
		
		int _frequency;
		public int getFrequency(){ return _frequency;}
		boolean _isAutoWavelength;
		public boolean getIsAutoWavelength(){return _isAutoWavelength;}
		boolean _isRefMode;
		public boolean getIsRefMode(){return _isRefMode;}
		boolean _isWattsMode;
		public boolean getIsWattsMode(){return _isWattsMode;}
		boolean _isThresholdExceeded;
		public boolean getIsThresholdExceeded(){return _isThresholdExceeded;}
		double _reading;
		public double getReading(){return _reading;}
		double _resistorValue;
		public double getResistorValue(){return _resistorValue;}
		double _temperature;
		public double getTemperatureValue(){return _temperature;}
		int _wavelength;
		public int getWavelength(){return _wavelength;}
		IPropertyBag _auxInfo;
		public IPropertyBag getAuxInfo(){return _auxInfo;}
		ReadingValueType _readingType;
		public ReadingValueType getReadingType(){return _readingType;}
	}
}
