/*
 * Gives a plain View bindable IsEnabled and IsVisible properties that raise typed change events on
 * its PropertyChangedEvent. It also supplies static helpers that tint or clear drawables with a
 * color filter. ObservableToggleButton passes its compound drawables through the array form to
 * gray them when disabled and restore them when enabled.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableView extends View implements IObservableView {
	
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	public ObservableView(Context context) {
		super(context);
	}
	
	public ObservableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ObservableView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	
	// INotifyPropertyChanged Implementation
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    private final INotifyPropertyChanged _this = this;

	// Bindable Properties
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

	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

	
	// Static helper methods to update drawables that support filters.
	public static Drawable ApplyColorFilter(Drawable drawable, Integer filterColor) {
		// A null drawable passes through as null, which lets the array form handle empty compound
		// drawable slots.
		if (drawable == null)
			return null;
		else {
			// In order for this work, the drawable has to be mutated.
			Drawable newResource = drawable.mutate();
			// mutate gives the drawable its own state, so the filter does not spread to other
			// drawables loaded from the same resource; the returned drawable may be the same
			// instance. SRC_IN keeps the drawable's alpha and replaces its colors with
			// filterColor, showing a solid silhouette.
			if (filterColor != null)
				newResource.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
			else
				newResource.setColorFilter(null);
			return newResource;
		}
	}
	
	public static Drawable[] ApplyColorFilter(Drawable[] drawables, Integer filterColor) {
		if (drawables == null)
			return null;
		else {
			// Returns a new array of the same length; null entries stay null, and a null array
			// gives null.
			Drawable[] newDrawables = new Drawable[drawables.length];
			for (int i = 0; i < drawables.length; i++)
				newDrawables[i] = ApplyColorFilter(drawables[i], filterColor);
			return newDrawables;
		}
	}
}
