/*
 * A Button that exposes its enabled and visible state as properties. Whenever a setter actually
 * changes a value, it raises a PropertyChangedEvent carrying the old and new values. Enabling or
 * disabling also recolors the text and compound drawables: white text when enabled, gray text and
 * gray-filtered icons when disabled. debouncePeriod disables the button and schedules re-enabling
 * through the view's Handler.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

/**
 * A regular button that implements IObservableView
 */
public class ObservableButton extends Button implements IObservableButton
{
    /**
     * One event serves every property; listeners tell the properties apart by the name in the
     * event args.
     */
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    /**
     * Sender passed with each event.
     */
    private final INotifyPropertyChanged _this = this;

    // properties
    public static final String IsEnabled = "IsEnabled";
    /**
     * Property names put in the event args; listeners compare against these constants.
     */
    public static final String IsVisible = "IsVisible";


    public ObservableButton(Context context)
    {
        super(context);
    }

    public ObservableButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ObservableButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setIsEnabled(boolean newValue)
    {
        boolean oldValue = this.getIsEnabled();
        // An unchanged value does nothing, so no event and no recoloring.
        if(newValue != oldValue)
        {
            super.setEnabled(newValue);

            // recolor the button's icons and text
            if (newValue)
            {
                // Indices 0 to 3 go back as left, top, right and bottom, matching the order
                // getCompoundDrawables returns; a null color is passed for the enabled look.
                Drawable[] icons = ObservableView.ApplyColorFilter(this.getCompoundDrawables(), null);
                this.setCompoundDrawables(icons[0], icons[1], icons[2], icons[3]);
                // Enabling always sets white text, overriding any text color set elsewhere.
                this.setTextColor(Color.WHITE);

            } else
            {
                int grayColor = Color.parseColor("#AEAEAE");
                Drawable[] icons = ObservableView.ApplyColorFilter(this.getCompoundDrawables(), grayColor);
                this.setCompoundDrawables(icons[0], icons[1], icons[2], icons[3]);
                this.setTextColor(grayColor);
            }

            // raise change event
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
            // Hiding uses GONE, so the button also gives up its layout space.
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
        // Any state other than VISIBLE, including INVISIBLE set by other code, reads as not
        // visible.
        return super.getVisibility() == View.VISIBLE;
    }

    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }

    /**
     * Causes the button to be disable for the period that is supplied.  This method is used to
     * prevent the user from accidentally hitting a button multiple times.
     * @param timeMS
     *      Debounce period in milliseconds.
     */
    public void debouncePeriod(int timeMS)
    {
        // disable the button and re-enable it after the debounce period
        this.setIsEnabled(false);
        // View.getHandler is only available while the view is attached to a window. The re-enable
        // runs after timeMS whatever else happened; for example, a button already disabled by
        // other code is still enabled when the delay ends.
        this.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Goes through setIsEnabled, so listeners get an IsEnabled event and the colors
                // are restored.
                ObservableButton.this.setIsEnabled(true);
            }
        }, timeMS);
    }
}
