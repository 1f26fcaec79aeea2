/*
 * Application model holding a global busy flag, a status text, and two commands that open software
 * setup or the archives. Busy state is static and shared by every instance. pushIsBusy and
 * popIsBusy adjust a counter under a static lock. setIsBusy raises an IsBusy change on the shared
 * static event only when the flag flips, and clears the status when it becomes not busy. Both
 * commands resolve their model from the container and raise a Window event carrying that model
 * through the event scope.
 */
package com.daldevex.fit.fcmobile.application;

import android.hardware.usb.UsbManager;

import com.daldevex.fit.applications.ObservableProperty;
import com.daldevex.fit.applications.commands.CATActionCommand;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.events.CATEventArgsT;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.setup.ISetupGroup;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.IAction;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.setup.SoftwareSetup;
import com.daldevex.fit.fcmobile.archives.IArchiveModel;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

public class FCMobileAppModel implements IApplicationModel
{
	private static ILogger _Logger = FCMLog.getLogger("FCMobileAppModel");

	private static boolean _isBusy;
	/**
	 * Number of outstanding pushes. It is never below zero and is guarded by _lock.
	 */
	private static int _isBusyStackCount;
	
	private static PropertyChangedEvent _propertyChangedEvent = new PropertyChangedEvent();

	private static Object _lock = new Object();
	
    private ObservableProperty<String> _waitStatus;
    
	private IUnityContainer _container;
    private IEventScope _eventScope;
    private CATActionCommand _softwareSetupCommand;
    private CATActionCommand _openArchivesCommand;
    
    public FCMobileAppModel(IUnityContainer container, IEventScope eventscope)
    {
        _container = container;
        _eventScope = eventscope;

        // Status changes are forwarded to the same static event as IsBusy. The string the
        // ObservableProperty passes to this callback becomes the event argument.
        this._waitStatus = new ObservableProperty<String>(this, "Status", String.class, new IActionT<String>(){
			@Override
			public void Invoke(String item) {
				_propertyChangedEvent.Invoke(FCMobileAppModel.this, new PropertyChangedEventArgs(item));			
			}});
        this._waitStatus.setValue(null);
        
        this._softwareSetupCommand = new CATActionCommand(this, "SoftwareSetup",  
        	new IAction() {
				@Override
				public void Invoke() {
					SoftwareSetupImpl();
				}
			}, null);
        
        this._openArchivesCommand = new CATActionCommand(this, "OpenArchives",
        	new IAction() {
				@Override
				public void Invoke() {
					OpenArchivesImpl();
				}
			}, null);
	}
    
    protected void OpenArchivesImpl()
    {
        IArchiveModel model = _container.Resolve(IArchiveModel.class);
        // The resolved model travels as the payload. The same definition is used both for the args
        // and to look up the raisable event.
        CATEventArgsT<IArchiveModel> evtargs = new CATEventArgsT<IArchiveModel>(this, EventIDs.Window.ArchivesOpened, model);
        _eventScope.getRaisableEvent(EventIDs.Window.ArchivesOpened).RaiseEvent(evtargs);
    	
    }

    public ICATCommand getSoftwareSetup()
    {
        return _softwareSetupCommand;
    }
    
    private void SoftwareSetupImpl()
    {
        SoftwareSetup setup = _container.Resolve(SoftwareSetup.class);
        CATEventArgsT<ISetupGroup> evtargs = new CATEventArgsT<ISetupGroup>(this, EventIDs.Window.SoftwareSetupOpened, setup);
        _eventScope.getRaisableEvent(EventIDs.Window.SoftwareSetupOpened).RaiseEvent(evtargs);
    }

    public static UsbManager getUsbManager() { return FCMobileApp.getUsbManager(); }

	
	@Override
	public IPropertyChangedEvent PropertyChanged() { return _propertyChangedEvent; }

	@Override
	public boolean getIsBusy() { return _isBusy; }

	public static boolean isBusy() { return _isBusy; }
	
	private void setIsBusy(boolean isBusy) {
		
		// Acting only on a change means nested pushes raise one IsBusy event, not one per push.
		if(isBusy != _isBusy) {
			_isBusy = isBusy;
			
			if(!_isBusy)
				clearStatus();
			
			_Logger.Info("IsBusy: " + (_isBusy ? "TRUE" : "FALSE"));
			
			// This runs inside the synchronized blocks of the callers, so handlers of this event
			// run while _lock is held.
			_propertyChangedEvent.Invoke(this, new PropertyChangedEventArgs("IsBusy"));
		}
	}
	
	@Override
	public void pushIsBusy() 
	{
		synchronized(_lock) {
			_isBusyStackCount++;

			_Logger.Info("Pushed IsBusy: " + _isBusyStackCount);
			
			setIsBusy(true);
		}
	}

	@Override
	public void popIsBusy() 
	{
		synchronized(_lock) {
			_isBusyStackCount--;
			// Clamps extra pops. For example, push, pop, pop leaves the count at 0 rather than -1.
			_isBusyStackCount = Math.max(_isBusyStackCount, 0);
			
			_Logger.Info("Popped IsBusy: " + _isBusyStackCount);
			
			// Example: push, push, pop leaves a count of 1 and stays busy. A further pop reaches
			// 0, clears the status and raises IsBusy.
			setIsBusy(_isBusyStackCount > 0 ? true : false);			
		}
	}

	@Override
	public ICATCommand getArchives() { 
		return _openArchivesCommand; 
	}

	@Override
	public String getStatus() 
	{
		return this._waitStatus.getValue();
	}

	@Override
	public void setStatus(String status)
	{
		this._waitStatus.setValue(status);
	}

	@Override
	public void clearStatus() {
		setStatus(null);
	}

	@Override
	public void ResetBusy() 
	{
		// Cleared before taking the lock. setIsBusy(false) clears it again only if the flag was
		// set.
		clearStatus();

		synchronized(_lock) {
			_isBusyStackCount = 0;
			setIsBusy(false);
		}
	}
}
