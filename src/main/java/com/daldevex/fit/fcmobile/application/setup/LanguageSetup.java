/*
 * Lets the setup screen pick the UI language from a fixed list of twelve locales, offered
 * read-only. The chosen locale and the use-system-locale flag are written straight into the
 * language settings object passed in. Each setter that changes a value fires a property-change
 * notification and raises the application's LanguageChanged event with the locale that now
 * applies, so the UI can switch right away. CommitChanges copies both values into the UI settings'
 * language node and saves the UI settings if they are ISaveable. getCurrentLanguage names the
 * active locale in that locale's own language.
 */
package com.daldevex.fit.fcmobile.application.setup;

import android.annotation.SuppressLint;

import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.settings.IFCMobileUISettings;
import com.daldevex.fit.fcmobile.ui.settings.ILanguageSettings;
import com.daldevex.fit.logging.ILoggerFactory;

import java.util.Locale;

public class LanguageSetup extends SetupGroup {
    private ObservableCollection<Locale> _availableLanguages;
    private ReadOnlyObservableCollection<Locale> _readOnlyAvailableLanguages;
    private IFCMobileUISettings _uiSettings;
    private ILanguageSettings _settings;
    private String _currentLanguage;

    public LanguageSetup(IEventScope eventSvc, ILoggerFactory loggerFactory, IFCMobileUISettings uiSettings, ILanguageSettings settings) {
        super("Language", eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);
        this._availableLanguages = new ObservableCollection<>();
        // The wrapper views the same list, so the twelve locales added below show through it, and
        // callers of getLocales cannot add or remove entries.
        this._readOnlyAvailableLanguages = new ReadOnlyObservableCollection<Locale>(this._availableLanguages);
        this._availableLanguages.add(Locale.GERMAN);
        this._availableLanguages.add(Locale.UK);
        this._availableLanguages.add(Locale.US);
        this._availableLanguages.add(new Locale("es"));
        this._availableLanguages.add(Locale.FRENCH);
        this._availableLanguages.add(Locale.ITALIAN);
        this._availableLanguages.add(Locale.JAPANESE);
        this._availableLanguages.add(Locale.KOREAN);
        this._availableLanguages.add(new Locale("pt"));
        this._availableLanguages.add(new Locale("ru"));
        this._availableLanguages.add(new Locale("vi"));
        this._availableLanguages.add(Locale.SIMPLIFIED_CHINESE);
        this._uiSettings = uiSettings;
        this._settings = settings;

        // Seeds the working settings from the UI settings. Each setter raises events only when the
        // value differs from what _settings already held.
        setSelectedLocale(_uiSettings.getLanguageSettings().getLocale());
        setUseSystemLocale(_uiSettings.getLanguageSettings().getUseSystemLocale());
    }

    public Iterable<Locale> getLocales() {
        return _readOnlyAvailableLanguages;
    }

    public String getCurrentLanguage(){
        if(getUseSystemLocale())
        {
            Locale loc = _getDefaultLocale();
            // The display name is given in the locale's own language, e.g. a German locale yields
            // "Deutsch" rather than "German".
            _currentLanguage = loc.getDisplayName(loc);
        }
        else {
            _currentLanguage = getSelectedLocale().getDisplayName(getSelectedLocale());
        }
        return _currentLanguage;
    }

    // Rebuilds the default locale from the parts of its string form

    @SuppressLint("DefaultLocale")
    private Locale _getDefaultLocale(){
        Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        String country = loc.getCountry();
        String variant = loc.getVariant();
        String localeString = loc.toString();
        // The parts are replaced only when the string form contains an underscore, e.g. "en_US"
        // splits into language "en" and country "US".
        if(localeString.indexOf('_')!=-1){
            String[] locStr = localeString.split("_");
            if(locStr.length>0)
                language = locStr[0];
            if(locStr.length>1)
                country = locStr[1];
            if(locStr.length>2)
                variant = locStr[2];
        }
        return new Locale(language,country,variant);
    }

    public Locale getSelectedLocale() {
        return _settings.getLocale();
    }

    public void setSelectedLocale(Locale value) {

        Locale oldVal = _settings.getLocale();

        // The new value is stored before the comparison, so an event handler that calls
        // getSelectedLocale already sees it.
        _settings.setLocale(value);

        if(!oldVal.equals(value)) {
            NotifyPropertyChanged("CurrentLanguage");

            raiseLanguageChangeEvent();
        }
    }

    public boolean getUseSystemLocale()  { return _settings.getUseSystemLocale();   }

    public void setUseSystemLocale(boolean value)
    {
        boolean oldVal = _settings.getUseSystemLocale();

        _settings.setUseSystemLocale(value);

        if (oldVal != value)
        {
            NotifyPropertyChanged("UseSystemLocale");
            raiseLanguageChangeEvent();
        }
    }

    private void raiseLanguageChangeEvent()
    {
        // When the system locale is in use, the event carries the locale from
        // FCMobileApp.getDefaultLocale instead of the selected one, so toggling the flag alone
        // also changes the effective language.
        if (getUseSystemLocale())
        {
            _eventScope.getRaisableEvent(EventIDs.Application.LanguageChanged).RaiseEvent(
                    new CATEventArgsT<Locale>(this, EventIDs.Application.LanguageChanged, FCMobileApp.getDefaultLocale()));
        }
        else
        {
            _eventScope.getRaisableEvent(EventIDs.Application.LanguageChanged).RaiseEvent(
                    new CATEventArgsT<Locale>(this, EventIDs.Application.LanguageChanged, this.getSelectedLocale()));
        }
    }

    @Override
    public void CommitChanges()
    {
        // Copies the working values into the language node of the UI settings, which the
        // constructor read them from, so the save below persists them.
        this._uiSettings.getLanguageSettings().setLocale(getSelectedLocale());
        this._uiSettings.getLanguageSettings().setUseSystemLocale(getUseSystemLocale());
        if (_uiSettings instanceof ISaveable)
        {
            ((ISaveable) _uiSettings).Save();
        }
    }
    /**
     * Position indexes the list in the order the constructor added it, e.g. 0 selects German, 2 US
     * English and 11 simplified Chinese.
     */
    public void setSelectedLocale(int position){
        setSelectedLocale(this._availableLanguages.get(position));
    }

}
