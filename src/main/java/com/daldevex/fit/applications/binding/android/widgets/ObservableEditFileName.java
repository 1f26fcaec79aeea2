/*
 * An EditText for file names that blocks a fixed set of characters. It exposes its text as the
 * observable TextString property, alongside enabled and visible state. Every constructor installs
 * an InputFilter that rejects any inserted text containing one of the characters in _invalidChar.
 * It also installs a TextWatcher that raises a name-only TextString event after every edit.
 * setTextString raises an extra event with old and new values, so a programmatic change yields two
 * notifications.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class ObservableEditFileName extends EditText implements IObservableEditText
{
    private PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();
    private final INotifyPropertyChanged _this = this;
    /**
     * The filter refuses backslash, slash, colon, asterisk, question mark, vertical bar and the
     * two angle brackets.
     */
    private final String _invalidChar = "\\/:*?|<>";

    // properties
    public static final String TextString = "TextString";
    public static final String IsEnabled = "IsEnabled";
    public static final String IsVisible = "IsVisible";


    public ObservableEditFileName(Context context)
    {
        super(context);
        SharedConstructor();
    }

    public ObservableEditFileName(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SharedConstructor();
    }

    public ObservableEditFileName(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        SharedConstructor();
    }

    private void SharedConstructor()
    {
        // The filter array set below replaces any filters the view already had, such as a length
        // limit from layout attributes.
        InputFilter filter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend)
            {
                // Only the incoming range source[start, end) is scanned; text already in dest is
                // not checked.
                for (int i = start; i < end; i++)
                {
                    char c = source.charAt(i);
                    // One bad character discards the whole inserted chunk; for example, pasting
                    // a/b inserts nothing rather than ab.
                    if (_invalidChar.indexOf(c) > -1)
                    {
                        // prevent the character from being added
                        return "";
                    }
                }
                // Returning null tells the framework to accept the source text unchanged.
                return null;
            }
        };

        // add the validation route for the filter
        this.setFilters(new InputFilter[]{filter});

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
                // Runs for every edit, typed or set in code, and sends only the name; listeners
                // read getTextString for the value.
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
            if(!newValue.equals(oldValue))
            {
                // setText also passes through the filter, so setTextString("a:b") leaves the box
                // empty; that is why the event reads the text back instead of reusing newValue.
                super.setText(newValue);
                _propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<String>(TextString, oldValue, this.getTextString()));
            }
        }
    }

    @Override
    public String getTextString()
    {
        // The current text is returned as a String copy of the Editable.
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
        // INVISIBLE set by other code also reads as not visible.
        return super.getVisibility() == View.VISIBLE;
    }

    @Override
    public IPropertyChangedEvent PropertyChanged()
    {
        return _propertyChangedEvent;
    }
}
