package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.SmartEqualityComparer;
import com.daldevex.fit.dotnetcommons.Utils;

/**
 * This class implements a DeviceMember that survives round-trips between the interface and one or more
 * of its adapters.
 * 
 * @param <T>
 */
public class ReadOnlyDeviceProperty<T> extends DeviceMemberBase implements IReadOnlyDevicePropertyT<T>
{
    protected boolean _valueInitialized = false;

    protected PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    protected String _name;
    protected T _uninitializedValue;
    protected T _oldValue;

    public ReadOnlyDeviceProperty(Class<T> type, String name, Object msgType, ISendInterfaceMessage msgSender, T uninitializedValue, EventWaitHandle cancelWaitHandle)
    {
    	super(msgType, msgSender, cancelWaitHandle);
    	  
        if (msgSender == null) {
        	throw new NullPointerException();
        }
        this._name = name;
        this._oldValue = null;
        // A null uninitializedValue is replaced by Utils.defaultValue(type).
        this._uninitializedValue = uninitializedValue == null? Utils.<T>defaultValue(type) : uninitializedValue;
    }

    public IPropertyChangedEvent PropertyChanged() { return _propertyChangedEvent; }
    public ReadOnlyDeviceProperty(Class<T> type, String name, Object msgType, ISendInterfaceMessage msgSender){ this(type, name, msgType, msgSender, null, null); }
    public ReadOnlyDeviceProperty(Class<T> type, String name, Object msgType, ISendInterfaceMessage msgSender, EventWaitHandle cancelWaitHandle){ this(type, name, msgType, msgSender, null, cancelWaitHandle); }

    /// <summary>
    /// Gets the Name.
    /// </summary>		
    public String getName() { return _name; }
    /**
     * Returns _uninitializedValue until a response has marked the value initialized, and also
     * whenever the returned value is null.
     */
    public T getValue() { return (getValueInitialized() && _returnedValue != null)? (T)_returnedValue : _uninitializedValue; }
    public boolean getValueInitialized() { return _valueInitialized; }
    protected void setValueInitialized(boolean value) { _valueInitialized = value; }
    
    /**
     * Requests the value identified by the device member through the specified message.
     */
    public void RequestValue() {
        // A timeout of 0 means Send does not wait for the response.
        this._roundTripMsgHelper.Send(0, new InterfaceMessage(this._messageType));
    }

    /**
     * Requests the value identified by the device member with a timeout
     * @param timeOut The time to wait for value to be returned
     * @param value Reference to hold returned value of this instance.
     * @return Whether operation completed successfully
     */
    public boolean GetValue(int timeOut, Ref<T> value) {
        // Cleared first so a failed or timed-out call leaves null rather than a stale value.
        value.item = null;
        // timeOut follows the WaitTimeOut values: 0 means no wait, -1 waits forever, and
        // Integer.MAX_VALUE uses the default.
        boolean success = this._roundTripMsgHelper.Send(timeOut, new InterfaceMessage(this._messageType));
        if (success) {
            value.item = this.getValue();
        }
        return success;
    }

    /**
    * Sets the flag indicating that a message specific to this two-way property has been received.
    * @param msg
    */        
    @SuppressWarnings({"unchecked" })
    @Override
	protected void FirstChanceHandler(Ref<InterfaceMessage> msg) {
        // Only a message whose type equals this property's type marks it initialized here.
        // LastChanceHandler sets the flag without this check.
        if (SmartEqualityComparer.areEqual(this._messageType, msg.item.getMessageType())) {
        	this.setValueInitialized(true);
        }
    }

    /**
    * Fires value-changed event, if necessary.
    * @param msg
    */        
    @SuppressWarnings({"unchecked" })
    @Override
	protected void LastChanceHandler(Ref<InterfaceMessage> msg) {
    	final T newValue;
    	newValue = (T)_returnedValue;
        this.setValueInitialized(true);
        // Fires only when the value differs from the last one seen. Responses 5, 5, 7 raise two
        // events: null to 5, then 5 to 7.
        if (!SmartEqualityComparer.areEqual(newValue, this._oldValue)) {                
            PropertyChangedEventArgsT<T> args = new  PropertyChangedEventArgsT<T>(this.getName(), _oldValue, newValue);
            this._propertyChangedEvent.Invoke(this, args);
        }                    
        this._oldValue = newValue;
    }
}
