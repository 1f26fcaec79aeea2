/*
 * Builds the language settings screen from a LanguageSetup model: a check box for following the
 * system locale, a label for the current language, and one radio button per available locale.
 * onStart binds the two widgets, fills the radio group, and attaches three listeners: a model
 * handler that enables or disables the radio buttons, a radio group listener that writes the
 * chosen index back, and an application handler that recreates the activity when the locale
 * changes. onStop removes the handlers and bindings, so onStart and onStop must alternate.
 */
package com.daldevex.fit.fcmobile.ui.setup;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableCheckBox;
import com.daldevex.fit.applications.binding.android.widgets.ObservableRadioButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.setup.LanguageSetup;
import com.daldevex.fit.fcmobile.ui.UserControl;

import java.util.ArrayList;
import java.util.Locale;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Show switch for picking either system language or a specific app language.
 */

@EFragment(R.layout.fragment_settings_app_language)
public class FragmentSettingsAppLanguage extends UserControl {

    @ViewById
    ObservableCheckBox useSystemLocale;
    @ViewById
    ObservableTextView currentLanguage;
    @ViewById
    RadioGroup availableLanguages;
    @ViewById
    ScrollView languageScrollBar;

    /**
     * Captured in onStart; its application object must implement INotifyPropertyChanged. onStop
     * sets it to null, so the locale handler stops recreating the activity.
     */
    private Activity _parent;

    private LanguageSetup _languageModel;
    private ArrayList<IBinding> _bindings = new ArrayList<>();
    /**
     * Holds the radio buttons in the order of getLocales(), so index i in this list, and child i
     * of the group, both mean locale i.
     */
    private ArrayList<ObservableRadioButton> _availableLanguages = new ArrayList<>();

    private IPropertyChangedEventHandler _radioGroupHandler;
    private IPropertyChangedEventHandler _localeHandler;


    @Override
    public void onStop() {

        for (IBinding b : _bindings)
            b.Dispose();
        _bindings.clear();

        if (_parent != null && _localeHandler != null)
            ((INotifyPropertyChanged) _parent.getApplication()).PropertyChanged().RemoveHandler(_localeHandler);
        _localeHandler = null;
        _parent = null;

        if (_languageModel != null)
            _languageModel.PropertyChanged().RemoveHandler(_radioGroupHandler);

        _availableLanguages.clear();
        super.onStop();
    }

    @Override
    public void onStart() {
        _languageModel = (LanguageSetup) this.getModel();
        _parent = getActivity();

        if (_languageModel != null) {
            _bindings.add(new Binding(_languageModel, "UseSystemLocale", useSystemLocale,
                    "IsChecked", BindingMode.TwoWay, null));
            _bindings.add(new Binding(_languageModel, "CurrentLanguage", currentLanguage,
                    "Text", BindingMode.OneWay, null));

            // Clears the buttons left by a previous start; without this, each restart would append
            // another full set and the child indices would stop matching the locale indices.
            availableLanguages.removeAllViews();

            for (Locale locale : _languageModel.getLocales()) {

                ObservableRadioButton newRadioButton = new ObservableRadioButton(getActivity());
                availableLanguages.addView(newRadioButton);

                // Shows each language name in its own language, e.g. the German locale appears as
                // Deutsch.
                newRadioButton.setText(locale.getDisplayName(locale));
                newRadioButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);

                // The button is added to the group before check(), because check() uses the id
                // that RadioGroup assigns to a child that has none.
                if (_languageModel.getSelectedLocale().equals(locale)) {
                    availableLanguages.check(newRadioButton.getId());
                } else
                    newRadioButton.setChecked(false);

                newRadioButton.setEnabled(!_languageModel.getUseSystemLocale());

                _availableLanguages.add(newRadioButton);
            }

            // Returning true consumes the touch, so while the system locale is in use the list
            // does not scroll; otherwise touches pass on as usual.
            languageScrollBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return _languageModel.getUseSystemLocale();
                }
            });

            // Keeps the buttons' enabled state in step with the check box after start, matching
            // the initial setEnabled above.
            _radioGroupHandler = new IPropertyChangedEventHandler() {
                @Override
                public void Invoke(Object sender, PropertyChangedEventArgs e) {
                    PropertyChangedEventArgs args = e;

                    if (args.getPropertyName().equals("UseSystemLocale")) {

                        for (ObservableRadioButton b : _availableLanguages) {

                            b.setEnabled(!_languageModel.getUseSystemLocale());
                        }
                    }
                }
            };

            _languageModel.PropertyChanged().AddHandler(_radioGroupHandler);

            // -1 means no button is checked, e.g. the selected locale is not among the listed
            // ones, so the first button is checked. This runs before the change listener is
            // attached, so the model is not changed.
            if (availableLanguages.getCheckedRadioButtonId() == -1) {
                availableLanguages.check(availableLanguages.getChildAt(0).getId());
            }

            availableLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Finds the checked button's child index and passes it as the locale index.
                    // This relies on the group holding only the buttons added above, in locale
                    // order.
                    for (int i = 0; i < availableLanguages.getChildCount(); i++)
                        if (availableLanguages.getChildAt(i).getId() == checkedId) {
                            _languageModel.setSelectedLocale(i);
                        }
                }
            });

            if (_parent != null) {

                // A CurrentLocale change on the application recreates the activity so its views
                // reload in the new language; the _parent check skips this once onStop has cleared
                // it.
                _localeHandler = new IPropertyChangedEventHandler() {
                            @Override
                            public void Invoke(Object sender1, PropertyChangedEventArgs e1) {
                                if (e1.getPropertyName().equals("CurrentLocale"))
                                    if (_parent != null) _parent.recreate();
                            }
                        };
                ((INotifyPropertyChanged) _parent.getApplication()).PropertyChanged().AddHandler(
                        _localeHandler);
            }
        }

        super.onStart();
    }
}
