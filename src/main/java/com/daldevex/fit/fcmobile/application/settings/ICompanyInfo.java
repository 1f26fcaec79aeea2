/*
 * Contract for operator and company details: four string properties (operator, operator ID,
 * company and address), each with a getter and a setter. It is a settings-tree node that raises
 * setting and property change notifications.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface ICompanyInfo extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
	String getOperator();

	void setOperator(String operator);

	String getOperatorID();

	void setOperatorID(String operatorID);

	String getCompany();

	void setCompany(String company);

	String getAddress();

	void setAddress(String value);
}
