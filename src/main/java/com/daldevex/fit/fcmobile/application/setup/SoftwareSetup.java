/*
 * Builds the top-level setup group by resolving each setup page from the container and adding it
 * as a child, and signals when the whole setup has closed. The StrataSync page is added only when
 * Bootstrapper.IS_STRATASYNC_ENABLED is set. FinalClosedEvent fires from CloseImpl after the base
 * close, and only if the group then reports itself closed.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.ActionDelegate;
import com.daldevex.fit.dotnet.IActionEvent;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.logging.ILoggerFactory;

public class SoftwareSetup extends SetupGroup 
{
	private ActionDelegate _finalClosedEvent = new ActionDelegate();

	public IActionEvent FinalClosedEvent()
	{
		return this._finalClosedEvent;
	}

	public SoftwareSetup(IEventScope eventScope,
			ILoggerFactory loggerFactory, IUnityContainer container) 
	{
		super("FiberChekMOBILE Setup", eventScope, loggerFactory,
				EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);

		// Each child is resolved from the container rather than constructed here, so its
		// constructor dependencies come from the container's registrations.
		super.AddChild(container.Resolve(LanguageSetup.class));

		super.AddChild(container.Resolve(OrientationSetup.class));
		super.AddChild(container.Resolve(BluetoothSetup.class));
		super.AddChild(container.Resolve(MicroscopeSetup.class));
		super.AddChild(container.Resolve(ProfilesSetup.class));

		super.AddChild(container.Resolve(ReportOptionsSetup.class));
		super.AddChild(container.Resolve(OPMSoftwareSetup.class));
		super.AddChild(container.Resolve(UserInfoSetup.class));
		super.AddChild(container.Resolve(JobInfoSetup.class));
		super.AddChild(container.Resolve(TestInfoSetup.class));
		super.AddChild(container.Resolve(WifiSetup.class));

		if (Bootstrapper.IS_STRATASYNC_ENABLED)
			super.AddChild(container.Resolve(StrataSyncInfoSetup.class));
	}

	/**
	 * Commits nothing itself.
	 */
	@Override
	public void CommitChanges()
	{
	}

	@Override
	protected void CloseImpl(boolean commitChanges)
	{
		super.CloseImpl(commitChanges);

		if (this.getIsClosed())
		{
			this._finalClosedEvent.Invoke();
		}
	}
}
