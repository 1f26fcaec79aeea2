package com.daldevex.fit.fcmobile.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.FCMobileAppModel;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentState;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;

/**
 * Base class for all activities in the application; injects the container and status resolution and keeps activities on
 * track.
 */
@EActivity
public abstract class Window extends Activity {

	/**
	 * Extensibility point. Create a menu.
	 */
	public interface IMenuCallback {

		/**
		 * Apply to the menu.
		 * 
		 * @param menu
		 *            The menu for this context.
		 */
		void apply(Menu menu);
	}

	// Thread safe instance for all windows to indicate that we should start asking the user to wait.
	private static Object _lock = new Object();
	// Thread safe object for all windows
	private static Object _innerLock = new Object();
	// Current active window.
	private static Window _ActiveWindow;
	// Application Status for all windows.
	protected static IApplicationStatus _ApplicationStatus;
	// Shared wait status flag
	@InstanceState
	protected static boolean _isWaitVisible;
	//Logger
	private final ILogger _Logger = FCMLog.getLogger(this);
	// Used to inject in to subclasses
	protected IUnityContainer _container;
	// Persist the finishing state.
	@InstanceState
	protected boolean _isFinishing;
	// Used to lazy load the handlers as the menu for the window is being drawn.
	private Queue<Window.IMenuCallback> _callbacks = new LinkedBlockingQueue<IMenuCallback>();
	// Drawer in the main activity.
	protected ActionBarDrawerToggle _ActionBarDrawerToggle;
	// Gives us access to the action bar object
	protected ActionBar _ActionBar;
	// Preserved menu from the last create options menu.
	protected Menu _MainMenu;

	// Our persistent state
	protected IPersistentState _PersistentState;

	/**
	 * Override from subclasses to update UI based on busy state changes.
	 */
	protected void onApplicationStatusChanged() {

		toggleWaitDialog();
	}

	protected void onApplicationWaitStatusChanged() {

		updateWaitStatus();
	}

	@UiThread
	protected void updateWaitStatus() {

		if (_ApplicationStatus != null) {

			// Lock order is always _lock, then _innerLock, as in toggleWaitDialog. Keep this order
			// to avoid deadlock.
			synchronized (_lock) {
				// Allow them to see them if they haven't dismissed them.
				String status = _ApplicationStatus.getStatus();

				setWaitStatus(status);
			}
		}

	}

	/**
	 * Shows the given status text on the wait dialog, or clears it when null.
	 */
	private void setWaitStatus(String text) {

		// A null status hides the status view and empties its text, rather than showing blank
		// text.
		if (text == null) {
			clearWaitStatus();
		} else {

			synchronized (_innerLock) {
				DialogWait wait = (DialogWait) getFragmentManager().findFragmentByTag("WAIT_DIALOG");

				// If no wait dialog is showing, the status text is dropped.
				if (wait != null) {
					//Find the status text view lets see what we can do here.
					TextView status = wait.getStatus();
					status.setVisibility(View.VISIBLE);
					status.setText(text);
				}
			}
		}

	}

	private void clearWaitStatus() {

		synchronized (_innerLock) {
			DialogWait wait = (DialogWait) getFragmentManager().findFragmentByTag("WAIT_DIALOG");

			if (wait != null) {

				TextView status = wait.getStatus();
				status.setVisibility(View.GONE);
				status.setText("");
			}
		}

	}

	// Handle updates to the application status.
	private IPropertyChangedEventHandler _StatusHandler = new IPropertyChangedEventHandler() {

		@Override
		public void Invoke(Object sender, PropertyChangedEventArgs e) {

			// Not sure if they will send us the changes if they are busy.
			if (e.getPropertyName().equals("IsBusy")) {

				onApplicationStatusChanged();
			} else if (e.getPropertyName().equals("Status")) {

				onApplicationWaitStatusChanged();
			}
		}
	};

	// Handle updates to the orientation manager
	private IPropertyChangedEventHandler _OrientationHandler = new IPropertyChangedEventHandler() {

		@Override
		public void Invoke(Object sender, PropertyChangedEventArgs e) {

			if (e.getPropertyName().equals("CurrentOrientation")) {

				// Then set the orientation.
				setRequestedOrientation(((IApplication) getApplication()).getWindowManager().getRequestedOrientation());
			}
		}
	};

	private FragmentManager _getFragmentManager() {

		// This calls super directly, so it does not loop back through the override below.
		return super.getFragmentManager();
	}

	@Override
	public android.app.FragmentManager getFragmentManager() {

		// Every window, and the static wait-dialog helpers, use the fragment manager of the most
		// recently created, started or resumed window.
		return (_ActiveWindow != null) ? _ActiveWindow._getFragmentManager() : _getFragmentManager();
	}

	/**
	 * Works on the active window only. Any failure, including no active window yet, falls to the
	 * catch and leaves the flag false.
	 */
	protected static void showWaitDialog() {

		synchronized (_innerLock) {

			boolean success = false;

			try {

				// Try to find the wait dialog.
				DialogWait wait = (DialogWait)_ActiveWindow.getFragmentManager().findFragmentByTag("WAIT_DIALOG");

				// See if we can show.
				if (wait != null) {

					// A dialog already present under the tag counts as shown, so a second one is
					// not added.
					success = true;
				} else {

					// Create and configure the dialog
					wait = new DialogWait();
					wait.setStyle(android.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
					success = wait.showIfPossible(_ActiveWindow.getFragmentManager(), "WAIT_DIALOG");
				}

			} catch (Exception x) {

				// Intercept partially destroyed failures.
			}

			// The flag records whether the dialog is up as far as this code can tell, not whether
			// it was requested.
			_isWaitVisible = success;
		}

	}

	/**
	 * With no active window only the flag is cleared. There is no catch here.
	 */
	protected static void dismissWaitDialog() {

		synchronized (_innerLock) {

			// Try to find the wait dialog.
			DialogWait wait = (_ActiveWindow != null) ? (DialogWait)_ActiveWindow.getFragmentManager().findFragmentByTag("WAIT_DIALOG") : null;

			if (wait != null) {

				// Allowing state loss lets the dismissal go through even after the activity has
				// saved its state.
				wait.dismissAllowingStateLoss();

			}

			_isWaitVisible = false;
		}

	}

	@UiThread
	protected void toggleWaitDialog() {

		synchronized (_lock) {
			// Holds _lock, so showing or dismissing cannot interleave with a status update or a
			// queued menu callback.
			if (FCMobileAppModel.isBusy()) {

				if (!_isWaitVisible) showWaitDialog();

			} else {

				dismissWaitDialog();
			}
		}
	}

	@Override
	protected void onResume() {
		// The window becomes active before the dialog refresh, so the dialog lands in this
		// activity's fragments.
		_ActiveWindow = this;

		// Hanlde that the dialog has been torn down;
		if (!getIsFinishing()) {
			onApplicationStatusChanged();
		}

		_Logger.Debug("onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hanlde that the dialog has been torn down;
		if (!getIsFinishing()) {
			// Skipped while finishing, so the wait dialog is not touched on a window being torn
			// down.
			onApplicationStatusChanged();
		}

		_Logger.Debug("onPause");
		super.onPause();
	}

	public void applyToMenu(IMenuCallback callback) {
		// Fix it so that the menu is thread safe yikes
		synchronized (_lock) {
			// Callbacks are not applied here. They wait in the queue until the menu is next built,
			// and createNewMenu forces that build.
			_callbacks.add(callback);
			createNewMenu();
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set after super.onCreate, so the restored fragments belong to this activity.
		_ActiveWindow = this;

		// Set the orientation
		if (((IApplication) getApplication()).getWindowManager() != null) {

			// Configure the window for being created in this orientation.
			setRequestedOrientation(((IApplication) getApplication()).getWindowManager().getRequestedOrientation());
			// Set the requested orientation.
			((IApplication) getApplication()).getWindowManager().PropertyChanged()
					.AddHandler(_OrientationHandler);
		}

		_ActionBar = getActionBar();

		// Hide the title so that it won't show up on the action bar.
		if (_ActionBar != null) {
			_ActionBar.setDisplayShowTitleEnabled(false);

			_ActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		}

		// Try to find the fragment for our state.
		_PersistentState = (IPersistentState) getFragmentManager().findFragmentByTag("PERSISTENT_STATE_KEY");

		// Restore our state.
		restoreState();

		// If getContainer returns null, no status handler is attached and the wait dialog is not
		// refreshed.
		if (_container == null) {

			// Make sure that we are required to be created with an IApplication.
			_container = ((IApplication) getApplication()).getContainer(this);

		}

		// Only if the container has been built
		if (_container != null) {

			// Get the application status
			_ApplicationStatus = _container.Resolve(IApplicationStatus.class);
			// Registered on every create. onDestroy removes the same handler instance, so the two
			// must stay paired.
			_ApplicationStatus.PropertyChanged().AddHandler(this._StatusHandler);

			// Run this on create and resume b/c of the lifecycle
			onApplicationStatusChanged();
			onApplicationWaitStatusChanged();
		}

		_Logger.Debug("onCreate");
	}

	private void createNewMenu() {
		// Handle that the popup has been dismissed.
		if (!getIsFinishing()) {
			// Invalidating and then opening and closing the menu forces onCreateOptionsMenu to run
			// now. This is skipped while finishing.
			invalidateOptionsMenu();
			// Calling open and close options will recreate the menu on the next resume.
			openOptionsMenu();
			closeOptionsMenu();
		}
	}

	@Override
	protected void onDestroy() {

		if (_container == null) {

			// Make sure that we are required to be created with an IApplication.
			_container = ((IApplication) getApplication()).getContainer(this);

		}

		if (_container != null) {

			// Get the application status
			_ApplicationStatus = _container.Resolve(IApplicationStatus.class);

			// The status is resolved again here because _ApplicationStatus is static and may have
			// been replaced by another window.
			_ApplicationStatus.PropertyChanged().RemoveHandler(this._StatusHandler);

			// Run this on create and resume b/c of the lifecycle
			onApplicationStatusChanged();
			onApplicationWaitStatusChanged();

		}

		if (((IApplication) getApplication()).getWindowManager() != null) {

			((IApplication) getApplication()).getWindowManager().PropertyChanged().RemoveHandler(_OrientationHandler);
		}

		if (_ActiveWindow == this) {
			_ActiveWindow = null;
		}

		_Logger.Debug("onDestroy");
		super.onDestroy();
	}

	@TargetApi(14)
	protected Context getActionBarThemedContextCompat() {
		// Pre api 14
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			// On API 14 and above an action bar is required. Below 14 the activity itself is the
			// context.
			return getActionBar().getThemedContext();

		} else {
			return this;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		synchronized (_lock) {

			// Create the events and other menu items.
			getMenuInflater().inflate(com.daldevex.fiberchekmobile.classic.R.menu.activity_main, menu);

			MenuItem item = menu.findItem(com.daldevex.fiberchekmobile.classic.R.id.overflow);

			// Add the overflow icon to the actionbar.
			SubMenu submenu = item.getSubMenu();

			// Always visible on the action bar.
			submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			IMenuCallback callback;

			// Polling drains the queue, so each callback is applied to exactly one menu build and
			// not to later rebuilds.
			while ((callback = _callbacks.poll()) != null) {

				// Apply the callback.
				callback.apply(menu);
			}

			// Save the menu so that we can simulate the state after change.
			_MainMenu = menu;

		}
		
		return super.onCreateOptionsMenu(menu);
	}

	public boolean getIsFinishing() {

		// True if the platform is finishing the activity or if the saved flag was set.
		return this.isFinishing() || _isFinishing;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		// When someone taps the menu.
		case R.id.overflow:
			// Refreshes the saved menu before the overflow opens. _MainMenu is null until the
			// first onCreateOptionsMenu.
			onPrepareOptionsMenu(_MainMenu);
			result = super.onOptionsItemSelected(item);
			break;
		default:
			// Call super implementation.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Starts true, so a swallowed IllegalStateException reports the key as handled.
		boolean result = true;

		try {

			// Pass everything thru if there is nothing to handle.
			result = true;

			if (event.getAction() == KeyEvent.ACTION_UP) {

				switch (keyCode) {

				case KeyEvent.KEYCODE_MENU:

					// With a saved menu, the Menu key opens the overflow and is consumed. Without
					// one, the key goes to super.
					if (_MainMenu != null) {
						// Open the menu programatically
						_MainMenu.performIdentifierAction(R.id.overflow, 0);
						// Short circuit the remainder of onKeyUp
						return result;
					}

					break;

				default:
					break;
				}
			}

			// Dispatch the key event.
			result = super.onKeyUp(keyCode, event);

		} catch (IllegalStateException x) {

			// Failed to show the menu item
		}

		return result;
	}


	@Override
	public abstract boolean onPrepareOptionsMenu(Menu menu);

	/**
	 * When the activity gets an instance in bundle we want it to call the restore state.
	 */
	protected abstract void restoreState();


	/*
	 * Invoke about fiberchekmobile using the unity container to resolve the DialogAboutFiberChekMOBILE
	 */
	protected void openAboutFiberChekMOBILE() {
		// Requires a container, which is set only when getContainer returned one.
		DialogAboutFiberChekMOBILE aboutme = _container.Resolve(DialogAboutFiberChekMOBILE.class);
		aboutme.setStyle(android.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		aboutme.show(getFragmentManager(), "ABOUT_FIBERCHEKMOBILE");		
	}

	protected void addAboutOption(Menu menu) {
		// The label is the localized text followed by "...", for example "About...".
		MenuItem aboutitem = menu.add( FCMobileApp.getLocalized("MainWindowfsAbout")+ "..." ).
				setIcon(R.drawable.menu_about_fcm);
		aboutitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Show the about dialog.
				openAboutFiberChekMOBILE();
				return true;
			}
		});		
	}	

	@Override
	protected void onStart()
	{
		_Logger.Debug("onStart");
        _ActiveWindow = this;
		super.onStart();
		// The menu is rebuilt on every start, after this window becomes active, so callbacks
		// queued while stopped get applied.
		createNewMenu();
	} 
	
	@Override
	protected void onStop()
	{
		_Logger.Debug("onStop");
		super.onStop();
	}
}
