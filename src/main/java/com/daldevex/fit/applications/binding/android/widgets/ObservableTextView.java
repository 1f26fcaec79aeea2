/*
 * Makes a TextView's text, enabled and visible states bindable through one PropertyChangedEvent.
 * setText compares old and new text with a SmartEqualityComparer and, on a difference, sets the
 * text and raises a typed Text event with both values. The enabled and visible setters do the same
 * with a boolean comparison. A TextWatcher added at construction also raises a name-only Text
 * event after every text change, so edits made through TextView's own setText overloads still
 * reach subscribers.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;
import com.daldevex.fit.dotnet.SmartEqualityComparer;

public class ObservableTextView extends TextView implements IObservableText {
	
	public final static String Text = "Text";
	public final static String IsEnabled = "IsEnabled";
	public final static String IsVisible = "IsVisible";
	
	
	public ObservableTextView(Context context) {
		super(context);
		SharedConstructor();
	}
	
	public ObservableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SharedConstructor();
	}
	
	public ObservableTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		SharedConstructor();
	}
	
	
	// INotifyPropertyChanged Implementation
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    private final INotifyPropertyChanged _this = this;
    
    // Comparer
    private SmartEqualityComparer _comparer;
    
    
    private void SharedConstructor() {
    	// Created in SharedConstructor, which every constructor calls, so setText can rely on it
    	// once construction is done.
    	_comparer = new SmartEqualityComparer();
    	
		addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Sent for every change, including ones caused by setText below, so one setText
				// produces this name-only event before the typed one.
				_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgs(Text));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
    }
    
    // Bindable Properties
    @Override
	public void setText(String newValue) {
		// Read as a String through getText so the comparer sees the same type as newValue.
		String oldValue = getText();
		if (!_comparer.Equals(oldValue, newValue)) {
			super.setText(newValue);
			_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<String>(Text, oldValue, newValue));
		}
    }
    @Override
    public String getText() {
		// Narrows TextView's CharSequence result to a String, so any styled spans are dropped from
		// the value.
		return super.getText().toString();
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
    
    public void setFontColor(int colorCode) {
    	super.setTextColor(colorCode);
    }
    public int getFontColor() {
    	// Returns the default entry of the color list. After setFontColor the list holds one
    	// color, so this returns exactly the value that was set.
    	return super.getTextColors().getDefaultColor();
    }


	@Override
	public IPropertyChangedEvent PropertyChanged() {
		return _propertyChangedEvent;
	}

}
