/*
 * Stores the UI locale as two string leaves, language and country, plus a flag for following the
 * system locale. The leaves default to "en", "US" and true, and share the node's storage provider.
 * getLocale rebuilds a Locale from the two strings on each call, and setLocale splits one back
 * into them.
 */
package com.daldevex.fit.fcmobile.ui.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

import java.util.Locale;

public class LanguageSettings extends TreeSettingsNode implements ILanguageSettings {

    private IStorageProvider _storageProvider;

    private TreeSettingsLeaf<String> _language;

    private TreeSettingsLeaf<String> _country;

    private TreeSettingsLeaf<Boolean> _useSystemLocale;

    public LanguageSettings(TreeSettingsNode parent, String name, IStorageProvider storageProvider) {
        super(parent, name);
        _storageProvider = storageProvider;

        _language = new TreeSettingsLeaf<String>(String.class, this, "Language", leaf_PropertyChangedHandler, _storageProvider, "en");
        _country = new TreeSettingsLeaf<String>(String.class, this, "Country", leaf_PropertyChangedHandler, _storageProvider, "US");
        _useSystemLocale = new TreeSettingsLeaf<Boolean>(Boolean.class, this, "UseSystemLocale", leaf_PropertyChangedHandler, _storageProvider, true);

        super.putAllChildren();
    }

    @Override
    public Locale getLocale() {
        Locale locale;

        try {
            // Locale's constructor throws on a null argument, so a missing language or country
            // value falls back to the device default; for example, "fr" and "CA" give fr_CA.
            locale = new Locale(_language.getValue(), _country.getValue());
        } catch (Exception e) {
            locale = Locale.getDefault();
        }

        return locale;
    }

    @Override
    public void setLocale(Locale value) {
        _language.setValue(value.getLanguage());
        // A Locale with no country writes an empty country string.
        _country.setValue(value.getCountry());
    }

    @Override
    public boolean getUseSystemLocale() {
        return _useSystemLocale.getValue();
    }

    @Override
    public void setUseSystemLocale(boolean value) {
        _useSystemLocale.setValue(value);
    }

    public void CopyBranchFrom(LanguageSettings other) {
        // Typed wrapper over the base CopyFrom.
        CopyFrom(other);
    }

    public LanguageSettings CloneBranch() {
        // The cast relies on the base Clone producing a LanguageSettings.
        return (LanguageSettings) Clone();
    }

    @Override
    protected TreeSettingsNode New(TreeSettingsNode parent, String name) {
        // Rebuilds a LanguageSettings at the given parent and name, using this node's provider.
        return new LanguageSettings(parent, name, _storageProvider);
    }

    @Override
    public void Save() {
        super.Save();
        // Commits the provider once the base Save has run.
        _storageProvider.commit();
    }
}
