/*
 * Root of the UI settings tree, with parent null, holding a language branch and an orientation
 * branch. All three nodes write through the same storage provider. Saving the root runs the base
 * save and then commits the provider.
 */
package com.daldevex.fit.fcmobile.ui.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class FCMobileUISettings extends TreeSettingsNode implements IFCMobileUISettings {
	private IStorageProvider _storageProvider;

    private LanguageSettings _languageSettings;

    private OrientationSettings _orientationSettings;

	public FCMobileUISettings(IStorageProvider storageProvider) {
		super(null, "FCMobileUISettings");
		_storageProvider = storageProvider;
        _languageSettings = new LanguageSettings(this, "LanguageSettings",storageProvider);
        _orientationSettings = new OrientationSettings(this, "OrientationSettings", storageProvider);
        // Runs only after both child nodes are built.
        super.putAllChildren();
	}

    @Override
    public IOrientationSettings getOrientationSettings() {
        return _orientationSettings;
    }

    @Override
    public ILanguageSettings getLanguageSettings() {
        return _languageSettings;
    }

    @Override
	public void Save() {
		super.Save();
		// The commit comes after the base Save.
		_storageProvider.commit();
	}

	@Override
	protected TreeSettingsNode New(TreeSettingsNode parent, String name) {
		// Parent and name are ignored, because this node is always a root built over the same
		// provider.
		return new FCMobileUISettings(_storageProvider);
	}
}
