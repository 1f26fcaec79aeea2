/*
 * Contract for job details: four string properties (customer, job ID, location and job comments),
 * each with a getter and a setter. It is a settings-tree node with setting and property change
 * notifications.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;

public interface IJobInfo extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
	String getCustomer();

	void setCustomer(String customer);

	String getJobID();

	void setJobID(String jobID);

	String getLocation();

	void setLocation(String location);

	String getJobComments();

	void setJobComments(String jobComments);
}
