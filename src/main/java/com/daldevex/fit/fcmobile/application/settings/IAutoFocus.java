/*
 * Contract for the auto-focus settings branch: two boxed Boolean options, each with a getter and a
 * setter, on a settings-tree node that raises setting and property change events.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface IAutoFocus extends INotifyPropertyChanged, INotifySettingChanged, ITreeSettingsNode
{
	Boolean getRunOnInsert();

	void setRunOnInsert(Boolean value);

	Boolean getTestOnAutoFocus();

	void setTestOnAutoFocus(Boolean value);
}
