/*
 * Turns a Switch into a bindable control whose IsChecked, IsEnabled and IsVisible properties
 * report changes through the one PropertyChangedEvent returned by PropertyChanged. Setters raise a
 * typed event with old and new values only when the value actually changes. A listener attached in
 * every constructor also raises a name-only IsChecked event on any checked change, whether it
 * comes from the user or from code.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableSwitch extends Switch implements IObservableChecked {
	
	public final static String IsChecked = "IsChecked";
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	
	public ObservableSwitch(Context context) {
		super(context);
		SharedConstructor();
	}
	
	public ObservableSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedConstructor();
	}
	
	public ObservableSwitch(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		SharedConstructor();
	}
	
	
	// INotifyPropertyChanged Implementation
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Passed as the sender so the anonymous listener below reports the switch rather than itself.
     */
    private final INotifyPropertyChanged _this = this;

    // Bindable Properties
    @Override
	public boolean getIsChecked() {
		return super.isChecked();
	}

	@Override
	public void setIsChecked(boolean value) {
		boolean oldValue = getIsChecked();
		if (value != oldValue) {
			// super.setChecked fires the listener when the state changes, so subscribers see two
			// IsChecked events per call: a name-only one, then the typed one.
			super.setChecked(value);
			_propertyChangedEvent.Invoke( _this, new PropertyChangedEventArgsT<Boolean>(IsChecked, oldValue, value));
		}
	}
    
    @Override
	public void setIsEnabled(boolean newValue) {
		boolean oldValue = getIsEnabled();
		if (newValue != oldValue) {
			super.setEnabled(newValue);
			_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsEnabled, oldValue, newValue));
		}
    }
    @Override
	public boolean getIsEnabled() {
		return super.isEnabled();
    }
        
    @Override
	public void setIsVisible(boolean newValue) {
		boolean oldValue = getIsVisible();
		if (newValue != oldValue) {
			// Turning off uses GONE, so the switch also gives up its layout space. An INVISIBLE
			// state set elsewhere reads as false.
			if (newValue)
				super.setVisibility(View.VISIBLE);
			else
				super.setVisibility(View.GONE);
			_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsVisible, oldValue, newValue));
		}
    }
    @Override
	public boolean getIsVisible() {
		return (super.getVisibility() == View.VISIBLE);
    }
    
    private void SharedConstructor() {
		// Glue the listeners from Java up to the property changed event here.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				// Carries only the property name, so handlers that want the value must read
				// getIsChecked.
				_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgs(IsChecked));
			}		
		});
    }


	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

}
