/*
 * An EditText that exposes its text as the observable TextString property, alongside enabled and
 * visible state. A TextWatcher added by every constructor raises a name-only TextString event
 * after every edit, whether typed or set in code. setTextString then raises a second event
 * carrying the old and new values, after the watcher's.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

/**
 * An editable text box that can be used for fluent applications.
 */
public class ObservableEditText extends EditText implements IObservableEditText
{
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Sender passed with each event, including the one raised inside the anonymous watcher.
     */
    private final INotifyPropertyChanged _this = this;

    // properties
    public static final String TextString = "TextString";
    public static final String IsEnabled = "IsEnabled";
    /**
     * Property names carried in the event args.
     */
    public static final String IsVisible = "IsVisible";


    public ObservableEditText(Context context)
    {
        super(context);
        SharedConstructor();
    }

    public ObservableEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SharedConstructor();
    }

    public ObservableEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        SharedConstructor();
    }

    private void SharedConstructor()
    {
        // addTextChangedListener adds to a list, so watchers added later by other code run
        // alongside this one.
        this.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            @Override public void afterTextChanged(Editable s)
            {
                // Only the name is sent; listeners read getTextString for the value.
                _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgs(TextString));
            }
        });
    }

    @Override
    public void setTextString(String newValue)
    {
        // A null value is ignored and raises no event.
        if(newValue != null)
        {
            String oldValue = this.getTextString();
            // Equal text skips both setText and both events.
            if(!newValue.equals(oldValue))
            {
                super.setText(newValue);
                // Reports newValue as passed rather than the text read back after setText.
                _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<String>(TextString, oldValue, newValue));
            }
        }
    }

    @Override
    public String getTextString()
    {
        return super.getText().toString();
    }

    @Override
    public void setIsEnabled(boolean newValue)
    {
        boolean oldValue = this.getIsEnabled();
        if(newValue != oldValue)
        {
            // Enabling changes no colors here.
            super.setEnabled(newValue);
            _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsEnabled, oldValue, newValue));
        }
    }

    @Override
    public boolean getIsEnabled()
    {
        return super.isEnabled();
    }

    @Override
    public void setIsVisible(boolean newValue)
    {
        boolean oldValue = this.getIsVisible();
        if(newValue != oldValue)
        {
            // Hiding uses GONE, so the field also gives up its layout space.
            if (newValue)
                super.setVisibility(View.VISIBLE);
            else
                super.setVisibility(View.GONE);

            _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsVisible, oldValue, newValue));
        }
    }

    @Override
    public boolean getIsVisible()
    {
        // Any state other than VISIBLE, including INVISIBLE, reads as false.
        return super.getVisibility() == View.VISIBLE;
    }

    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }
}
