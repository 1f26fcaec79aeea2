/*
 * Base activity for the app's main screens. On create it sends the user to the boot activity if
 * the application is not initialized; otherwise it obtains the dependency container and the
 * interop service. On start it binds the device manager's available devices into an action-bar
 * drop-down, lets the subclass initialize, and hooks interop changes. On resume it checks
 * permissions, runs the daily status check, offers the licence dialog and subscribes to device
 * manager changes. When the selected device status differs from the status the subclass reports,
 * it opens the matching activity and finishes itself.
 */
package com.daldevex.fit.fcmobile.ui;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.CollectionBinder;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.DeviceStatus;
import com.daldevex.fit.fcmobile.application.IApplicationModel;
import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.IDeviceManager;
import com.daldevex.fit.fcmobile.application.devices.DeviceSetupCommandWrapper;
import com.daldevex.fit.fcmobile.application.devices.IDeviceSetupCommandProvider;
import com.daldevex.fit.fcmobile.ui.adapter.DeviceIcon;
import com.daldevex.fit.fcmobile.ui.adapter.IconListAdapter;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentActivity;
import com.daldevex.fit.fcmobile.ui.persistence.PersistentActivityHelper;
import com.daldevex.fit.fcmobile.ui.persistence.TempRefs;
import com.daldevex.fit.hacks.AwfulSynchHTTPGet;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.hacks.interop.fcm.IInterOp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply getDeviceStatus, the status they represent, and onStartInitialize, which
 * onStart calls after the device list is bound and _intent is set but before interop handling
 * starts.
 */
public abstract class MainWindow
	extends Window
	implements ActionBar.OnNavigationListener

{
	/**
	 * This list belongs to one MainWindow. Its onStop disposes and clears all bindings in it.
	 */
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
	/**
	 * Set in onStart so that the first navigation event after the adapter is attached re-applies
	 * the device manager's selection instead of overwriting it with whatever position the action
	 * bar reports.
	 */
	private boolean _skipFirstNavigationEvent;

	protected final ILogger _Logger = FCMLog.getLogger(this);

	/**
	 * Compared against the device manager's selected status in deviceManager_selectedDeviceStatus;
	 * any mismatch makes this activity hand over to another one and finish.
	 */
	protected abstract DeviceStatus getDeviceStatus();
	
	/**
	 * Set by passIntentToFragment when the window was opened with an action; onPrepareOptionsMenu
	 * then returns false and no menu is shown.
	 */
	protected boolean _doNotShowMenu = false;

	protected abstract void onStartInitialize();

	/**
	 * Copied from getIntent() in onStart; passIntentToFragment and updateInterOp read its action,
	 * so they depend on onStart having run first.
	 */
	protected Intent _intent;
	
	/**
	 * Launch actions for which updateInterOp does not open the return-to-application chooser.
	 */
	private static final List<String> VALID_INTENTS = Arrays.asList(Intents.GET_READINGFROMFCM_ACTION, Intents.GET_SAVEDINSPECTIONFROMFCM_ACTION);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		IApplication application = (IApplication) this.getApplication();
		if (!((IApplication)this.getApplication()).getIsInitialized())
		{   
			// The boot activity is started with CLEAR_TOP and this one finishes; _isFinishing lets
			// later lifecycle code, such as the EULA check in onResume, skip its work.
			Intent intent = new Intent(this, ActivityBoot_.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			_isFinishing = true;
			finish();
			return;
		}
		
		// The container is fetched from the application only if nothing has set it yet, for
		// example restoreState.
		if (_container == null)
			_container = application.getContainer(this);
		_interOp = _container.Resolve(IInterOp.class);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only the activity's intent is replaced here; _intent picks it up the next time onStart
		// runs.
		setIntent(intent);
	}
	
	/**
	 * With an action, the fragment receives the action string in its arguments under
	 * Intents.VALUE, and the window uses standard navigation with no menu. Without one, list
	 * navigation shows the device drop-down.
	 */
	protected void passIntentToFragment(final UserControl fragment)
	{
		String action = _intent.getAction();
		if (action != null)
		{
			
			_doNotShowMenu = true;
			
			setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			Bundle bundle = new Bundle();
			bundle.putString(Intents.VALUE, action);
			fragment.setArguments(bundle);
			setFragment(fragment);
		}
		else
		{
			setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			setFragment(fragment);
		}
	}
	
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL =0;
	private static final int PERMISSION_REQUEST_LOCATION =1;
	
	private boolean _writeExternalPermission;
	private boolean _locationPermission;
	
	/**
	 * When the permission is granted, only the flag is set. When it is denied and no rationale is
	 * needed, a request is made and the method returns. When a rationale is needed, the warning
	 * dialog is shown and the method falls through to the final check, which requests the
	 * permission at once.
	 */
	private void checkWriteExternalPermissions() 
	{

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			
			_writeExternalPermission = false;
			 
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
		    	showPermitWriteExternalWarningDialog();
		        
		    } 
		    else 
		    {
		    	ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL);
		    	return;
		    }
			
		}
		else
		{
			_writeExternalPermission = true;
		}
		
		if (!_writeExternalPermission)
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL);

	}

	private void showPermitWriteExternalWarningDialog()
	{
		DialogPermitWriteExternalWarning warning = (DialogPermitWriteExternalWarning)getFragmentManager().findFragmentByTag("PERMIT_WRITE_EXTERNAL_WARNING");
		if (warning == null) {
		    warning = _container.Resolve(DialogPermitWriteExternalWarning.class);
		    warning.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		    warning.show(getFragmentManager(),"PERMIT_WRITE_EXTERNAL_WARNING");
		}
	}

	
	/**
	 * If the permission is denied, a request is made either in the early-return branch or by the
	 * final check. No explanation dialog is shown here.
	 */
	private void checkLocationPermissions() 
	{
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			
			_locationPermission = false;
			 
		    // Should we show an explanation?
		    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
		    {
		    	ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
		        return;
		    } 
		}
		else
		{
			_locationPermission = true;
		}
		
		if (!_locationPermission)
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);

	}

	private void showPermitLocationWarningDialog()
	{
		DialogPermitWriteExternalWarning warning = (DialogPermitWriteExternalWarning)getFragmentManager().findFragmentByTag("PERMIT_LOCATION_WARNING");
		if (warning == null) {
		    warning = _container.Resolve(DialogPermitWriteExternalWarning.class);
		    warning.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		    warning.show(getFragmentManager(),"PERMIT_LOCATION_WARNING");
		}
	}
	
	/**
	 * Results only update the two flags; other request codes are ignored. An empty grantResults
	 * array, which is what a cancelled request returns, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode) {
	        case PERMISSION_REQUEST_WRITE_EXTERNAL: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                _writeExternalPermission = true;

	            } else {

	                _writeExternalPermission = false;
	            }
	            return;
	        }
	        case PERMISSION_REQUEST_LOCATION: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                _locationPermission = true;

	            } else {

	                _locationPermission = false;
	            }
	            return;
	        }
	    }
	}
	
	private IInterOp _interOp;
	/**
	 * Subscribes first and then applies the current interop state once, so a change after onStart
	 * is handled by _interOpHandler. onStop removes the handler.
	 */
	private void interOpInitialize(){
		_interOp.PropertyChanged().AddHandler(_interOpHandler);
		updateInterOp();
		
	}

	/**
	 * When interop is active and the window was not launched with one of VALID_INTENTS, a runnable
	 * is posted to a Handler on the calling thread's looper. It runs after the current lifecycle
	 * callback returns and offers a chooser for the device-available action.
	 */
	private void updateInterOp()
	{
		if (_interOp.getInterOpActive())
		{
			String action = _intent.getAction();
			if (action == null || !VALID_INTENTS.contains(action))
			{
				Handler h = new Handler();
				h.post(new Runnable(){
	
					@Override
					public void run() {
						android.content.Intent intentForeignAppLaunch = new android.content.Intent("com.daldevex.fit.interop.deviceavailable");
						intentForeignAppLaunch.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
						android.content.Intent createChooser = android.content.Intent.createChooser(intentForeignAppLaunch,"Return to 3rd-Party Application");
						// The check is made on the bare intent, so the chooser opens only if at
						// least one activity handles the action, and startActivity cannot fail
						// with ActivityNotFoundException.
						if( intentForeignAppLaunch.resolveActivity(getPackageManager()) != null)
						{
							startActivity(createChooser);
						}
					}
					
				});
			}
		}
		
	}
	
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in int arithmetic before being widened
	 * to long.
	 */
	private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Static, so it is shared by every MainWindow in the process. Its start value of 0 makes the
	 * first onResume after process start always run the status check.
	 */
	private static long _lastCheck = 0;
	private static boolean _isAppObsolete = false;
	private static boolean _isAppDead = false;
	
	/**
	 * Fetches a comma-separated status line. With two or more fields, the second is a termination
	 * time in epoch milliseconds: it is cached and drives the days-left or times-up dialog. With
	 * one field, it is a version number compared with the last acknowledged one. A non-OK response
	 * falls back to the cached termination time. Any exception, including a failed parse, prints a
	 * stack trace and ends the check.
	 */
	private void checkObsolescence(long today)
	{
		try 
		{
			// The status URL is the config key servers.status; the default is the vendor's server.
			String address = FCMobileApp.getConfig().getString("servers.status", "http://fcm-status.example/cmdline?cmd=get-fcmclassic-status");
			AwfulSynchHTTPGet request = new AwfulSynchHTTPGet(address);
			// The request runs synchronously. Its body is parsed only when getHttpStatus returns
			// OK, compared case-insensitively.
			String contents = request.execute();
			
			String status = request.getHttpStatus();
			
			if (status != null && status.equalsIgnoreCase("OK"))
			{
				String[] results = contents.split(",");

				// When two or more fields are present, the first field is not read.
				if (results.length > 1)
				{
					long terminationTime = Long.parseLong(results[1]);
					long terminationTimeCached = getTerminationTimeCached();
					
					_Logger.Debug("checkObsolescence: terminationTimeCached = " + terminationTimeCached + ", terminationTime = " + terminationTime);

					// Caching the server's value lets later runs without network access still warn
					// through the else branch below.
					if (terminationTime != terminationTimeCached)
					{
						// update cache
						terminationTimeCached = terminationTime;
						setTerminationTimeCached(terminationTimeCached);
					}
									
					long MSDaysLeft = 0;
					if (terminationTimeCached > today)
					{
						// Integer division truncates. A termination 3.5 days ahead gives
						// 302,400,000 / 86,400,000 = 3, so the days-left dialog opens. Anything
						// under one full day ahead gives 0 and opens the times-up dialog, just as
						// a past time does.
						MSDaysLeft = (terminationTimeCached - today) / MS_PER_DAY;
					}

					// are we going to die?
					if (MSDaysLeft > 0)
					{
						// Show warning that our days are numbered.
						showDaysLeftDialog();
					}
					else
					{
						// show warning that the app is now officially dead.
						showTimesUpDialog();										
					}
				}
				else
				if (results.length > 0)
				{
					// With nothing stored, the acknowledged version reads 0, so any positive
					// version shows the dialog once. For example, a server "5" against a stored 4
					// shows the dialog and stores 5, and a later "5" shows nothing.
					int fcmVersion = Integer.parseInt(results[0]);
					int latestFcmVersionAcked = getLatestFcmVersionAcked();
					
					_Logger.Debug("checkObsolescence: latestFcmVersionAcked = " + latestFcmVersionAcked + ", version = " + fcmVersion);

					if (fcmVersion > latestFcmVersionAcked)
					{
						// We have a new version! Show the dialog and then update latestVersionAcked.
						showNewFcmVersionDialog();
						setLatestFcmVersionAcked(fcmVersion);
					}
					
				}
			}
			else
			{
				long MSDaysLeft = 0;

				// can't contact web site. Go off of cache.
				long terminationTimeCached = getTerminationTimeCached();
				// 0 is the default getTerminationTimeCached returns when nothing was ever stored,
				// so no dialog is shown.
				if (terminationTimeCached == 0)
				{
					// nothing cached, nothing to show
				}
				else
				{
					if (terminationTimeCached > today)
					{
						MSDaysLeft = (terminationTimeCached - today) / MS_PER_DAY;
					}

					if (MSDaysLeft > 0)
					{
						// Show warning that our days are numbered, but don't update cache because
						// we couldn't contact the website.
						showDaysLeftDialog();
					}
					else
					{
						// show warning that the app is now officially dead.
						showTimesUpDialog();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}
	
	private long getTerminationTimeCached()
	{
		// Reads from the same "FCMobileSettings" preferences file that setTerminationTimeCached
		// writes to, with 0 meaning unset.
		return FCMobileApp.getCurrent().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE).getLong("TerminationTime", 0);
	}

	private void setTerminationTimeCached(long terminationTimeCached)
	{
		// Get shared preferences.
		SharedPreferences prefs = FCMobileApp.getCurrent().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("TerminationTime", terminationTimeCached);
		// apply() updates the in-memory preferences immediately and writes to disk in the
		// background, so a getTerminationTimeCached call right after sees the new value.
		edit.apply();

	}

	private void showTimesUpDialog()
	{
		// Each show-dialog helper first looks up its tag, so a dialog already on screen, for
		// example from an earlier resume, is not added a second time.
		DialogTimesUp warning = (DialogTimesUp)getFragmentManager().findFragmentByTag("FINAL_DATE");
		if (warning == null) {
		    warning = _container.Resolve(DialogTimesUp.class);
		    warning.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		    warning.show(getFragmentManager(),"FINAL_DATE");
		}
	}
	
	private void showDaysLeftDialog()
	{
		DialogDaysLeft warning = (DialogDaysLeft)getFragmentManager().findFragmentByTag("DAYS_LEFT");
		if (warning == null) {
		    warning = _container.Resolve(DialogDaysLeft.class);
		    warning.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		    warning.show(getFragmentManager(),"DAYS_LEFT");
		}
	}
	
	private int getLatestFcmVersionAcked()
	{
		return FCMobileApp.getCurrent().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE).getInt("LatestFcmVersionAcked", 0);
	}

	private void setLatestFcmVersionAcked(int latestFcmVersionAcked)
	{
		// Get shared preferences.
		SharedPreferences prefs = FCMobileApp.getCurrent().getSharedPreferences("FCMobileSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("LatestFcmVersionAcked", latestFcmVersionAcked);
		edit.apply();
	}

	private void showNewFcmVersionDialog()
	{
		DialogNewFcmVersion warning = (DialogNewFcmVersion)getFragmentManager().findFragmentByTag("NEW_FCM_VERSION");
		if (warning == null) {
		    warning = _container.Resolve(DialogNewFcmVersion.class);
		    warning.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		    warning.show(getFragmentManager(),"NEW_FCM_VERSION");
		}
	}

	private void showEULA()
	{
        // Only shown while the application reports the EULA as not accepted.
        // deviceManager_selectedDeviceStatus does nothing until it is accepted, so switching
        // activities waits on this dialog.
        if (!((IApplication)this.getApplication()).getHasAcceptedEULA())
        {
    		DialogEndUserLicenseAgreement dialog = (DialogEndUserLicenseAgreement)getFragmentManager().findFragmentByTag("FIBERCHEKMOBILE_EULA");
    		if (dialog == null) {
    		    dialog = _container.Resolve(DialogEndUserLicenseAgreement.class);
    		    dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
    		    dialog.show(getFragmentManager(),"FIBERCHEKMOBILE_EULA");
    		}
        }
	}
	
	@Override
	protected void restoreState()
	{
		// A new persistent helper is created only when none exists and the application is
		// initialized. Its container comes from TempRefs: the fixed default key is used when the
		// intent has no extras, and the CONTAINER_KEY extra when present. Extras that lack that
		// key leave the container null.
		if (_PersistentState == null && ((IApplication)this.getApplication()).getIsInitialized())
		{
			_Logger.Debug("No saved state found -- creating new persistent state fragment");
			_PersistentState = new PersistentActivityHelper();
			
			IUnityContainer container = null;
			
			if (this.getIntent().getExtras() == null)
			{
				_Logger.Debug("Retrieving container with default container key");
				container = (IUnityContainer)TempRefs.get(1524369956);
			}
			else
			if (this.getIntent().getExtras().containsKey("CONTAINER_KEY"))
			{
				_Logger.Debug("Retrieving container with intent key");
				container = (IUnityContainer)TempRefs.get(this.getIntent().getExtras().getInt("CONTAINER_KEY"));
			}

			((IPersistentActivity)_PersistentState).setContainer(container);
			
			// commit() is asynchronous, but the helper object is already held in _PersistentState,
			// so the read below does not wait for the transaction.
			getFragmentManager().beginTransaction().add((Fragment) _PersistentState, "PERSISTENT_STATE_KEY").commit();
		}
		
		if (_PersistentState != null)
		{
			_Logger.Debug("Restoring state from fragment");
			_container = ((IPersistentActivity)_PersistentState).getContainer();
		}
	}
    

    private CollectionBinder<IDevice> _devicesBinder;
    private IconListAdapter<IDevice> _devicesAdapter;
    private ObservableCollection<IDevice> _devices;
    
    private IApplicationModel _model;    
    protected IDeviceManager _deviceMgr;
	@Override
	protected void onStart() {
		super.onStart();

		_skipFirstNavigationEvent = true;
			
		_deviceMgr = _container.Resolve(IDeviceManager.class);
		_model = _container.Resolve(IApplicationModel.class);
        
    	// A new collection is built on every start. The OneWay binding added below fills it from
    	// the device manager's AvailableDevices, and onStop disposes that binding.
    	_devices = new ObservableCollection<IDevice>();
        _devicesBinder = new CollectionBinder<IDevice>(_devices);

        IconListAdapter.IIconListTransformer<IDevice> transformer = new IconListAdapter.IIconListTransformer<IDevice>()
		{
			@Override
			public void MutateRow(IconListAdapter.Row row, IDevice item) {
				  Context app = MainWindow.this.getApplication();
				  
				  if (app != null)
				  {
					  row.icon.setImageDrawable(app.getResources().getDrawable(DeviceIcon.resolve(item)));
					  row.text.setText(item.getDisplayName());
				  }
			}
        	
        };
        
        _devicesAdapter = new IconListAdapter<IDevice>(getActionBarThemedContextCompat(), android.R.id.text1, _devices, transformer);

        _ActionBar.setListNavigationCallbacks(_devicesAdapter, this);
        
        setSelectedNavigationItem();
        _bindings.add(new Binding(_deviceMgr, "AvailableDevices",  _devicesBinder, "Source", BindingMode.OneWay, null));

        // Must be set before onStartInitialize and interOpInitialize, which may read the launch
        // action.
        _intent = getIntent();
        
        onStartInitialize();
        
        interOpInitialize();        
        
        // Re-evaluates the device status at once, in case it changed while this activity was
        // stopped.
        deviceManager_selectedDeviceStatus();
	}

    private void setSelectedNavigationItem()
    {
    	// indexOf returns -1 when the selected device is null or not in the list yet; the action
    	// bar selection is then left unchanged.
    	int index = _devices.indexOf(_deviceMgr.getSelectedDevice());
    	if (index != -1)
    	   _ActionBar.setSelectedNavigationItem(index);
    }
    
	@Override
    protected void onResume() {
        super.onResume();

        checkWriteExternalPermissions();
        checkLocationPermissions();
        
		long now = new java.util.Date().getTime();
		// Limits the network check to one run per 24 hours per process. For example, a resume 10
		// hours after the last check is skipped, and one 25 hours after runs it.
		if (now - _lastCheck > MS_PER_DAY )
		{
			_lastCheck = now;
			checkObsolescence(now);
		}
        
        if (!this.getIsFinishing())
        {
        	if (_container != null && !_isFinishing)
        	{
        		showEULA();
        	}
        	
            // Register our interest in device manager state shifts
            _deviceMgr.PropertyChanged().AddHandler(_deviceManagerPropertyHandler);
            deviceManager_selectedDeviceStatus();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        _deviceMgr.PropertyChanged().RemoveHandler(_deviceManagerPropertyHandler);
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        if (((IApplication)this.getApplication()).getIsInitialized())
            _deviceMgr.PropertyChanged().RemoveHandler(_deviceManagerPropertyHandler);

        // Disposing and clearing the bindings stops the old device binding from feeding a
        // collection the next onStart replaces.
        for (IBinding b : _bindings)
            b.Dispose();
        _bindings.clear();
        _interOp.PropertyChanged().RemoveHandler(_interOpHandler);
    }
	
    /**
     * True only while setNavigationMode switches the action bar mode, so navigation callbacks
     * raised by the switch are ignored in onNavigationItemSelected.
     */
    private boolean _changeNavigationMode;
    private IPropertyChangedEventHandler _deviceManagerPropertyHandler = new IPropertyChangedEventHandler(){

		@Override
		public void Invoke(Object sender, PropertyChangedEventArgs e) {
			deviceManager_PropertyChanged(this, e);
		}
    	
    };
    private IPropertyChangedEventHandler _interOpHandler = new IPropertyChangedEventHandler(){

		@Override
		public void Invoke(Object sender, PropertyChangedEventArgs e) {
			// Only changes to InterOpActive are acted on; other interop properties are ignored.
			if(e.getPropertyName().equals("InterOpActive"))
			{
				updateInterOp();
			}
		}
    	
    };


    private void deviceManager_PropertyChanged(Object sender, PropertyChangedEventArgs e)
    {
    	// Only SelectedDeviceStatus changes matter. The work is posted to the application's
    	// handler rather than run inline inside the device manager's notification.
    	if (e.getPropertyName().equals("SelectedDeviceStatus"))
    	{
    		
    		
    		Handler h = FCMobileApp.getHandler();
    		h.post(new Runnable(){

				@Override
				public void run() {
	    			deviceManager_selectedDeviceStatus();					
				}
    			
    		});
    	}
    }

    protected void setNavigationMode(int navMode)
    {
    	// Nothing happens if the mode is unchanged. Returning to list mode re-selects the
    	// manager's current device, because the mode switch can move the drop-down selection.
    	int prevNavMode = _ActionBar.getNavigationMode();
    	if (prevNavMode != navMode)
		{
        	_changeNavigationMode = true;
            _ActionBar.setNavigationMode(navMode);
            _changeNavigationMode = false;
            
            if (navMode == ActionBar.NAVIGATION_MODE_LIST)
            	setSelectedNavigationItem();
		}
    }
    
    private void deviceManager_selectedDeviceStatus()
    {
		// Does nothing while finishing or before the EULA is accepted. A sole available device
		// that is selected but unresponsive is disposed and the main activity is brought forward.
		// Otherwise, a status that differs from getDeviceStatus starts the activity for that
		// status with CLEAR_TOP, notifies onApplicationStatusChanged and finishes. For example, a
		// window reporting OPM_Active that sees Microscope_Active starts ActivityMicroscope_.
		if (getIsFinishing() || !((IApplication)this.getApplication()).getHasAcceptedEULA())
		{
			return;
		}

    	DeviceStatus status = _deviceMgr.getSelectedDeviceStatus();
    	DeviceStatus currentStatus = getDeviceStatus();
    	
    	// When the only available device is selected and unresponsive, it is disposed and the main
    	// activity is brought to the top.
    	if (_deviceMgr.getAvailableDevices().getCount() == 1 && _deviceMgr.getSelectedDevice() != null && _deviceMgr.getSelectedDevice().getIsUnresponsive())
    	{
			_deviceMgr.getSelectedDevice().Dispose();
			
			Intent intent = new Intent(this, ActivityMain_.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
    	}
    	else
    	if (status != currentStatus)
    	{
    		Intent intent; 
    		
    		switch  (status)
    		{
    		case OPM_Active:
    			intent = new Intent(this, ActivityOPM_.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    			break;
    		case Microscope_Active:
    			intent = new Intent(this, ActivityMicroscope_.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    			break;
    		case Import_Active:
    			intent = new Intent(this, ActivityImport_.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    			break;
    		case No_Device_Active:
    			intent = new Intent(this, ActivityMain_.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    			break;
    		}

    		onApplicationStatusChanged();
    		finish();
    	}
    }
    
    protected void setFragment(UserControl fragment) {
		// isInstance skips a fragment of the current fragment's class or a subclass of it, so a
		// second fragment of that kind, with its arguments, is ignored. commitAllowingStateLoss
		// lets the replacement go through even after state was saved.
		if (_currentFragment == null || (_currentFragment != null && !_currentFragment.getClass().isInstance(fragment)))
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.container, fragment);
			transaction.commitAllowingStateLoss();
			
			_currentFragment = fragment;
		}
    }
    
	private UserControl _currentFragment;
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){

    	// Returning false shows no menu when there is no container or an action launch suppressed
    	// it. Otherwise the overflow submenu is rebuilt with software setup, one entry per device
    	// setup command from every provider in the container, archives and about.
    	if (_container!= null && !_doNotShowMenu)
    	{
    			_MainMenu = menu;
    	        SubMenu submenu = menu.findItem(R.id.overflow)
    	        		.getSubMenu();
    			
    			// The submenu is cleared first because this method runs each time the menu is
    			// prepared; without it, entries would pile up.
    			submenu.clear();
    	
                submenu.add(FCMobileApp.getLocalized(R.string.Setupprprpr))
	        		.setIcon(R.drawable.menu_gear)
	        		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
		
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							MainWindow.this._model.getSoftwareSetup().ExecuteNow();
							return true;
						}
	           
	                });
	
	                if (((IApplication)this.getApplication()).getIsInitialized())
	                {
    	            	ArrayList<ICATCommand> commands = new ArrayList<ICATCommand>();
    	            	
    	            	Iterable<IDeviceSetupCommandProvider> commandProviders 	= _container.getInstancesOfType(IDeviceSetupCommandProvider.class);
    	            	for (IDeviceSetupCommandProvider source : commandProviders)
    	            		commands.addAll((Collection) source.GetSetupCommands());
    	            	
    		            for (ICATCommand command : commands)
    		            {
    		            	// Each command is cast to DeviceSetupCommandWrapper for its name, its
    		            	// device icon and execution.
    		            	final DeviceSetupCommandWrapper setupCommand = (DeviceSetupCommandWrapper)command;
		            	
    		            	submenu.add(setupCommand.getName() + "...")
    		            			.setIcon(DeviceIcon.resolve(setupCommand.getDevice()))
		                			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				    					
				    					@Override
				    					public boolean onMenuItemClick(MenuItem item) {
				    						
				    						setupCommand.ExecuteNow();
				    						
				    						return true;
				    					}
				
		                    		});
		            	}
            		}
	    			
	        	submenu.add(FCMobileApp.getLocalized("View Archives..."))
		        	.setIcon(R.drawable.menu_archives)
		        	.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
		
		        		@Override
						public boolean onMenuItemClick(MenuItem item) {
							
		        			MainWindow.this._model.getArchives().ExecuteNow();
							return true;
						}
	           
	        			
	                });
		        	
	        	addAboutOption(submenu);
		        
		        return true;
    	}
    	else
    		return false;
    }

    @Override
    public void finish() {
    	super.finish();
    }
    
    /**
     * Static, so a device reported once is not reported again by any window during the process
     * lifetime.
     */
    private static ArrayList<String> FoundBluetoothDevices;
    
    /**
     * Works only with an adapter that is present and enabled and where startDiscovery succeeds. It
     * checks bonded devices whose upper-cased name contains the fixed marker string and that have
     * not been seen yet. On API 15 and later, a device counts as new only if an RFCOMM connection
     * to its first service UUID succeeds, and its name is then remembered. On older APIs, any
     * bonded match counts but is not remembered. If at least one device is new, the warning dialog
     * is shown.
     */
    protected void ShowBluetoothWarning()
    {
        if (FoundBluetoothDevices == null)
        	FoundBluetoothDevices = new ArrayList<String>();
    	
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
        {
        	if (mBluetoothAdapter.isEnabled()) 
        	{
                if (mBluetoothAdapter.startDiscovery()) 
                {
                	boolean foundNewDevice=false;
                	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                		for( BluetoothDevice device: pairedDevices)
                		{
                			if (device.getName().toUpperCase().contains("FIBERCHEK") && !FoundBluetoothDevices.contains(device.getName()))
                			{
                				switch(device.getBondState()) {
                				case BluetoothDevice.BOND_BONDED:
                					if (Build.VERSION.SDK_INT>=15)
                					{
                						ParcelUuid [] uuids = device.getUuids();
                						BluetoothSocket socket = null;
                						if (uuids != null)
                						try
                						{
                							socket = device.createRfcommSocketToServiceRecord(uuids[0].getUuid());
                							// The socket is used only to test reachability and is
                							// closed right after. A failed connect is ignored
                							// apart from closing the socket.
                							socket.connect();
                							foundNewDevice = true;
                							FoundBluetoothDevices.add(device.getName());
                							socket.close();
                						}
                						catch (IOException e) 
                						{
                							// socket can't connect, ignore
                							if (socket != null)
                							{
                								try { socket.close(); } catch (IOException ce) { }
                							}
                						}
                					}
                					else
                						foundNewDevice = true;
                					break;
                				case BluetoothDevice.BOND_BONDING:
                					break;
                				case BluetoothDevice.BOND_NONE:
                					break;                		
                				default:
                					break;
                				}
                				
                			}
                		}
                    
                    if (foundNewDevice)
                    {
                    	//show note about turning off bluetooth
                		DialogBluetoothWarning warning = new DialogBluetoothWarning();
                		warning.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
                		warning.show(getFragmentManager(),"FIBERCHEKMOBILE_BLUETOOTH_WARNING");
                    }

                }
        	}
        }
    }
    
	@Override
	public boolean onNavigationItemSelected(int position, long id) {
        // Events are ignored while the list is empty or the navigation mode is changing. The first
        // event after onStart re-applies the manager's selection. Later events run the
        // SetSelectedDevice command with the device at the chosen position, which in turn may
        // trigger the status-driven activity switch.
        if (_devices.size() > 0 && !_changeNavigationMode)
        {
        	if (_skipFirstNavigationEvent)
        	{
        		_skipFirstNavigationEvent = false;
        		setSelectedNavigationItem();
        	}
        	else
        	{
        		IDevice device = _devices.get(position);
        		_deviceMgr.getSetSelectedDevice().ExecuteNow(device);
        	}
        }

        return true;
	}
	
}
