/*
 * Exposes a RadioButton's checked, enabled and visible states as bindable properties that publish
 * changes on one PropertyChangedEvent. Each setter reads the current value, changes the view only
 * when the value differs, and then raises a typed event with old and new values. A checked-change
 * listener installed at construction also raises an untyped IsChecked event. That covers user
 * clicks and calls to setChecked made outside setIsChecked.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableRadioButton extends RadioButton implements IObservableChecked {
	
	public final static String IsChecked = "IsChecked";
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	
	public ObservableRadioButton(Context context) {
		super(context);
		// Field initializers run after super returns, so the event field exists by the time
		// SharedConstructor wires the listener.
		SharedConstructor();
	}
	
	public ObservableRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedConstructor();
	}
	
	public ObservableRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		SharedConstructor();
	}
	
	
	// INotifyPropertyChanged Implementation
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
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
			// The listener from SharedConstructor fires inside this call, so one setIsChecked
			// raises the untyped IsChecked event first and the typed one right after.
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
    
    /**
     * The view holds a single checked-change listener, so if other code calls
     * setOnCheckedChangeListener this forwarding stops.
     */
    private void SharedConstructor() {
		// Glue the listeners from Java up to the property changed event here.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgs(IsChecked));
			}		
		});
    }


	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

}
