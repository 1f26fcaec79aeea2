/*
 * Contract for the licence-acceptance flag: a primitive boolean that can be read and written, on a
 * settings-tree node with change notifications.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface IEULA extends INotifyPropertyChanged, INotifySettingChanged, ITreeSettingsNode
{
	boolean getHasAcceptedEULA();

	void setHasAcceptedEULA(boolean value);
}
