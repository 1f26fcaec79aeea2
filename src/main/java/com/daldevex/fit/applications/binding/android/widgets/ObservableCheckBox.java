/*
 * A CheckBox that exposes its checked, enabled and visible state as observable properties. The
 * setters raise events with old and new values only on a real change. Separately, every
 * constructor installs a listener that raises a name-only IsChecked event whenever the checked
 * state changes, whether from a tap or from setIsChecked. A programmatic change therefore produces
 * two IsChecked notifications.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

/**
 * A check box that can be used for fluent applications.
 */
public class ObservableCheckBox extends CheckBox implements IObservableChecked
{
    /**
     * One event serves all three properties.
     */
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Sender passed with each event, including the one raised inside the anonymous listener.
     */
    private final INotifyPropertyChanged _this = this;

    // properties
    public static final String IsChecked = "IsChecked";
    public static final String IsEnabled = "IsEnabled";
    /**
     * Property names carried in the event args.
     */
    public static final String IsVisible = "IsVisible";


    public ObservableCheckBox(Context context)
    {
        super(context);
        SharedConstructor();
    }

    public ObservableCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SharedConstructor();
    }

    public ObservableCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        SharedConstructor();
    }

    @Override
    public boolean getIsChecked()
    {
        return super.isChecked();
    }

    @Override
    public void setIsChecked(boolean value)
    {
        boolean oldValue = this.getIsChecked();
        // Setting the current value does nothing and raises no event.
        if(value != oldValue)
        {
            // CompoundButton.setChecked calls the change listener before it returns, so listeners
            // first see the name-only IsChecked event and then the one with values.
            super.setChecked(value);
            _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsChecked, oldValue, value));
        }
    }

    @Override
    public void setIsEnabled(boolean newValue)
    {
        boolean oldValue = this.getIsEnabled();
        if(newValue != oldValue)
        {
            // Enabling does no recoloring, unlike ObservableButton.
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
            // Hiding uses GONE, so the box also gives up its layout space.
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
        // VISIBLE is the constant inherited from View; INVISIBLE reads as not visible.
        return super.getVisibility() == VISIBLE;
    }

    /**
     * Called by each constructor after super. CompoundButton keeps a single change listener, so a
     * listener set later by other code replaces this one and stops the name-only events.
     */
    private void SharedConstructor()
    {
        this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean newState)
            {
                // Only the property name is sent; newState is not passed on, so listeners read
                // getIsChecked for the value.
                _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgs(IsChecked));
            }
        });
    }

    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }
}
