/*
 * Adds bindable IsEnabled and IsVisible properties and a pair of background color accessors to a
 * TableLayout. Both setters test the live view state and change it only on a real difference. They
 * then report the property name with old and new values on the PropertyChangedEvent that
 * subscribers get from PropertyChanged.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableTableLayout extends TableLayout implements IObservableView {
	
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	
	public ObservableTableLayout(Context context) {
		super(context);
	}
	
	public ObservableTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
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
			// Only direct children are reached; views nested inside them keep their own enabled
			// state.
			for (int i = 0; i < this.getChildCount(); i++)
				this.getChildAt(i).setEnabled(newValue);
			_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsEnabled, oldValue, newValue));
		}
    }
    @Override
	public boolean getIsEnabled() {
		return super.isEnabled();
    }
        
    @Override
	public void setIsVisible(boolean newValue) {
		// The check goes through getIsVisible, so INVISIBLE counts as not visible:
		// setIsVisible(true) from INVISIBLE shows the view and reports a change from false to
		// true.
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
     * After setBackgroundColor(c) the background is a ColorDrawable, so this returns c; with no
     * background it returns Color.TRANSPARENT.
     */
    public int getBackgroundColor() {
    	Drawable background = super.getBackground();
    	if (background instanceof ColorDrawable)
    		return ((ColorDrawable) background).getColor();
    	return Color.TRANSPARENT;
    }
    /**
     * Just delegates to View.setBackgroundColor; unlike the IsEnabled and IsVisible setters it
     * raises no change event.
     */
    public void setBackgroundColor(int colorCode) {
    	super.setBackgroundColor(colorCode);
    }


	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

}
