/*
 * Wraps a FrameLayout so its enabled and visible states can be bound. setIsEnabled and
 * setIsVisible change the real view state first, then raise a typed event with the property name,
 * old value and new value on the single PropertyChangedEvent that PropertyChanged returns. Setting
 * a value equal to the current one changes nothing and raises nothing.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableFrameLayout extends FrameLayout implements IObservableView {
	
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	
	public ObservableFrameLayout(Context context) {
		super(context);
	}
	
	public ObservableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	// INotifyPropertyChanged Implementation
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Passed as the sender of every event, so listeners receive this layout itself.
     */
    private final INotifyPropertyChanged _this = this;

	// Bindable Properties
    @Override
	public void setIsEnabled(boolean newValue) {
		boolean oldValue = getIsEnabled();
		if (newValue != oldValue) {
			super.setEnabled(newValue);
			// Only direct children are switched, and only when this layout's own state flips, so a
			// child added later keeps its own state.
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

}
