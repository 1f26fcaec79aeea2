/*
 * Wires an NTSC settings page to a microscope. The constructor subscribes to the microscope's
 * property changes, and DoDispose removes that subscription. The Apply command copies the selected
 * fiber profile and calibration from the selector into the microscope's NTSC properties. The
 * getters read those values back from the microscope, and the relayed change notifications tell
 * bound views to refresh them.
 */
package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.SetupGroup;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.EventIDs;
import com.daldevex.fit.fcmobile.application.IMPCSelector;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.logging.ILoggerFactory;

public class NTSCSetup extends SetupGroup
{
	/**
	 * Relays microscope change notifications; it is the same instance that DoDispose removes, so
	 * it must stay in this field.
	 */
	private IPropertyChangedEventHandler _propertyChangedEventHandler = new IPropertyChangedEventHandler()
	{
		@Override
		public void Invoke(Object sender, PropertyChangedEventArgs e) {
			microscope_PropertyChanged(this, e);
		}
	};

	private SCFMicroscope _microscope;
	private IUnityContainer _container;
	private IMPCSelector _mpcSelector;
	private CATActionCommand _applyCmd;

	
public NTSCSetup(SCFMicroscope microscope, IMPCSelector mpcSelector, IUnityContainer container, IEventScope eventScope, ILoggerFactory loggerFactory) 
{
		super("NTSC Settings:", eventScope, loggerFactory, EventIDs.Window.DeviceSetupPreviewClosed, EventIDs.Window.DeviceSetupClosed);
		this._microscope = microscope;
		this._microscope.PropertyChanged().AddHandler(_propertyChangedEventHandler);
		_container = container;
		_mpcSelector = mpcSelector;
		
		_applyCmd = new CATActionCommand(this, "Apply", new IAction() 
		{
			@Override
			public void Invoke() 
			{
				ApplyImpl();
			}
		}, loggerFactory.CreateLogger("NTSCSetup.Command"));
		// The base can-execute value is computed once here, from the selector's state when the
		// page is constructed.
		_applyCmd.getCanExecuteStrategy().setBaseValue((_mpcSelector != null &&
				_mpcSelector.getSelectedProfile() != null &&
				_mpcSelector.getSelectedCalibration() != null));
}

private void microscope_PropertyChanged(Object sender, PropertyChangedEventArgs e) 
{
		// Only NTSC properties are relayed, and their prefix is stripped: "NTSC_FiberKind" is
		// raised as "FiberKind", which matches getFiberKind.
		if (e.getPropertyName().startsWith("NTSC"))
			super.NotifyPropertyChanged(e.getPropertyName().replace("NTSC_", ""));

}


private void ApplyImpl()
{
	// Rechecks both selections, so running the command with a missing profile or calibration
	// writes nothing.
	if(_mpcSelector.getSelectedProfile() != null &&_mpcSelector.getSelectedCalibration() != null )
	{
		_microscope.setNTSC_FiberKind(_mpcSelector.getSelectedProfile().FiberType.toString());
		_microscope.setNTSC_CladdingDiameter(_mpcSelector.getSelectedProfile().CladdingDiameter);
		// The calibration's microns per pixel is doubled before it is stored, so 0.25 becomes 0.5.
		_microscope.setNTSC_MPP(_mpcSelector.getSelectedCalibration().getMicronsPerPixel() * 2 );
	}
}

public ICATCommand getApply()
{ return _applyCmd; }

public String getFiberKind()
{ return _microscope.getNTSC_FiberKind(); }

public double getCladdingDiameter()
{ return _microscope.getNTSC_CladdingDiameter(); }

/**
 * Empty because the settings reach the microscope only through the Apply command.
 */
@Override
public void CommitChanges() {}

@Override
protected void DoDispose() 
{
	_microscope.PropertyChanged().RemoveHandler(_propertyChangedEventHandler);
}
}
