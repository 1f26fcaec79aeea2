/*
 * Wraps a ToggleButton whose checked state changes only from code, with bindable IsChecked,
 * IsEnabled and IsVisible properties publishing on one PropertyChangedEvent. Enabling or disabling
 * also recolors the compound drawables and text through ObservableView.ApplyColorFilter, then
 * raises a typed IsEnabled event. Checked changes are reported only by the listener installed at
 * construction, as name-only IsChecked events.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableToggleButton extends ToggleButton implements IObservableChecked {
	
	public final static String IsChecked = "IsChecked";
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	
	public ObservableToggleButton(Context context) {
		super(context);
		SharedConstructor();
	}
	
	public ObservableToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedConstructor();
	}
	
	public ObservableToggleButton(Context context, AttributeSet attrs, int defStyle)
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
		// No typed event is raised here. The checked-change listener reports the change, and only
		// when the state actually differs.
		super.setChecked(value);
	}
    
    @Override
	public void setIsEnabled(boolean newValue) {
		boolean oldValue = getIsEnabled();
		if (newValue != oldValue) {
			super.setEnabled(newValue);
			
			// Apply the color filter to the drawables.
			if (newValue) {
				// Enabled.
				Drawable[] newDrawables = ObservableView.ApplyColorFilter(this.getCompoundDrawables(), null);
				// Passing null to ApplyColorFilter clears any filter, which undoes the disabled
				// gray. getCompoundDrawables holds four slots (left, top, right, bottom), matching
				// these indexes; empty slots stay null.
				this.setCompoundDrawables(newDrawables[0], newDrawables[1], newDrawables[2], newDrawables[3]);
				this.setTextColor(0xffffffff);
			}
			else {
				// Disabled.
				int grayColor = Color.parseColor("#AEAEAE");
				// The same gray tints both the drawables and the text, so icon and label match
				// while disabled; the int is boxed to the Integer parameter.
				Drawable[] newDrawables = ObservableView.ApplyColorFilter(this.getCompoundDrawables(), grayColor);
				this.setCompoundDrawables(newDrawables[0], newDrawables[1], newDrawables[2], newDrawables[3]);
				this.setTextColor(grayColor);
			}
			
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
    
    private void SharedConstructor() {
		// Glue the listeners from Java up to the property changed event here.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
				_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgs(IsChecked));
			}		
		});
    }

    /**
     * CompoundButton's click handling calls toggle, so with this empty body a tap leaves the state
     * unchanged. Only setChecked or setIsChecked can change it.
     */
    public void toggle() {
		// Don't allow this.
	}

	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

}
