/*
 * Setup page for per-test information, wrapping the test-info settings. Clear blanks the cable,
 * connector, comments, tray slot and fiber name, and CommitChanges saves the settings when they
 * implement ISaveable. As an IValidateInputs it exposes a validation-failed event and accepts all
 * inputs.
 */
package com.daldevex.fit.fcmobile.application.setup;

import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.ISaveable;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMessageBoxService;
import com.daldevex.fit.fcmobile.application.IValidateInputs;
import com.daldevex.fit.fcmobile.application.ValidationFailedEventArgs;
import com.daldevex.fit.fcmobile.application.settings.ITestInfo;
import com.daldevex.fit.logging.ILoggerFactory;

public class TestInfoSetup extends SetupGroup implements IValidateInputs
{
	private IMessageBoxService _msgBoxService;
	private ITestInfo _testInfoSettings;
	private EventHandlerTDelegate<ValidationFailedEventArgs> _validationFailedEvent = new EventHandlerTDelegate<ValidationFailedEventArgs>();

	public ITestInfo getTestInfo() {
		return this._testInfoSettings;
	}

	public TestInfoSetup(IEventScope eventSvc,
			ILoggerFactory loggerFactory,
			ITestInfo testInfoSettings,
			IMessageBoxService msgBoxService)
	{
		// The base receives a null name and _name is set right after, so the page is named "Test
		// Info".
		super(null, eventSvc, loggerFactory, EventIDs.Window.SoftwareSetupPreviewClosed, EventIDs.Window.SoftwareSetupClosed);

		this._name = "Test Info";
		this._testInfoSettings = testInfoSettings;
		this._msgBoxService = msgBoxService;
	}
	
	public void Clear() {
		this._testInfoSettings.setCableID("");
		this._testInfoSettings.setConnectorID("");
		this._testInfoSettings.setTestComments("");
		this._testInfoSettings.setTraySlot("");
		// Only the fiber name is cleared; other parts of the fiber ID keep their values.
		this._testInfoSettings.getFiberID().setFiberName("");
	}

	@Override
	public IEventHandlerT<ValidationFailedEventArgs> ValidationFailed() {
		return _validationFailedEvent;
	}
	
	@Override
	public void CommitChanges()
	{
		ISaveable saveable = Utils.as(this._testInfoSettings, ISaveable.class);
		if (saveable != null)
			saveable.Save();
	}

	@Override
	public boolean ValidateInputs()
	{
		// Always accepts, so this class does not raise the event returned by ValidationFailed.
		return true;
	}
}
