/*
 * Setup page for the operator and company details held in the user-info settings: Clear blanks
 * them, and CommitChanges saves them when the settings implement ISaveable.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.logging.ILoggerFactory;

public class UserInfoSetup extends SetupGroup
{
	
	/**
	 * Public callback that forwards a property name to NotifyPropertyChanged, so other code can
	 * raise change notifications on this page.
	 */
	public IActionT<String> _syncStatus = new IActionT<String>()
	{
		public void Invoke(String item) {
			UserInfoSetup.this.NotifyPropertyChanged(item);
		};
	};
	
	protected IUserInfo _userInfoSettings;

	public IUserInfo getUserInfo() {
		return this._userInfoSettings;
	}

	public UserInfoSetup(IEventScope eventSvc,
			ILoggerFactory loggerFactory,
			IUserInfo userInfoSettings)
	{
		super(null, eventSvc, loggerFactory, 
				EventIDs.Window.SoftwareSetupPreviewClosed, 
				EventIDs.Window.SoftwareSetupClosed);
		this._name = "User Info";
		this._userInfoSettings = userInfoSettings;
	}

	/**
	 * Only address, company, operator and operator ID are reset; other user-info values, such as
	 * location, are left as they are.
	 */
	public void Clear() {
		this._userInfoSettings.setAddress("");
		this._userInfoSettings.setCompany("");
		this._userInfoSettings.setOperator("");
		this._userInfoSettings.setOperatorID("");
	}
	
	@Override
	public void CommitChanges()
	{
		ISaveable saveable = Utils.as(this._userInfoSettings, ISaveable.class);
		if (saveable != null)
			saveable.Save();
	}
}
