package com.daldevex.fit.fcmobile.ui;

import android.app.Fragment;

import com.daldevex.fit.fcmobile.ui.persistence.IPersistentModel;
import com.daldevex.fit.fcmobile.ui.persistence.IPersistentState;
import com.daldevex.fit.fcmobile.ui.persistence.PersistentModelHelper;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.Locale;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;

/**
 * Fragment that keeps its model in a persistent state fragment across recreation.
 */
@EFragment
public class UserControl extends Fragment {

	// Sentinel for the Unity object that was associated with our view.
	private Object _model;

	// The userControl has been <i>reused</i> O_o
	@InstanceState
	protected String _Hash;

	// We save our state
	private IPersistentState _PersistentState;
	//Instantiate the Logger 
	private ILogger _Logger = FCMLog.getLogger(this);

    @Override
	public void onStart() {

		// If this is a reused usercontrol create a new hash
		if (_Hash == null) {

			// The hash combines the class name and this instance's identity hash, for example
			// "ChartControl|4711"; Locale.US keeps the digits ASCII. It is kept as instance state,
			// so a recreated control reuses the same tag and finds its earlier state fragment.
			_Hash = String.format(Locale.US, "%s|%d", getClass().getSimpleName(), hashCode());
		}

		// Attempt to retrieve it again
		_PersistentState = (IPersistentState) getActivity().getFragmentManager()
				.findFragmentByTag(_Hash);

		// Restore again.
		restoreState();
		
		// The model is restored before super.onStart runs.
		super.onStart();

	}

	/**
	 * All user controls are hosted in activities. Explicitly cast it for binding
	 */
	public Window getWindow() {

		// Throws ClassCastException if the hosting activity is not a Window.
		return (Window) getActivity();

	}

	/**
	 * A state fragment is created only when none was found and a model exists. After that, the
	 * model is always read back from the fragment, so a fragment found by tag replaces any model
	 * set before start.
	 */
	private void restoreState() {

		if (_PersistentState == null && _model != null) {

			// Create the state.
			_PersistentState = new PersistentModelHelper();

			// Set the model on the persistentstate.
			((IPersistentModel) _PersistentState).setModel(_model);

			// Persist the state.
			getActivity().getFragmentManager().beginTransaction().add((Fragment) _PersistentState, _Hash).commit();
		}

		if(_PersistentState != null) {
			// Set the locals back for resuming.
			_model = ((IPersistentModel) _PersistentState).getModel();
		}

	}

	public Object getModel() {
		return _model;
	}

	public void setModel(Object value) {
		_model = value;
	}

	public void setOnStartRunnable(Runnable runnable) {
		// Intentionally empty.
	}
}
