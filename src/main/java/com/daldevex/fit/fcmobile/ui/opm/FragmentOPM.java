/*
 * Shows the live reading of the selected optical power meter, with buttons to store readings,
 * start or stop automatic logging, set a reference and pick a wavelength or units. onStart
 * resolves the device manager from the application's container and binds view properties to
 * property paths on it. onStop disposes those bindings, so they live only while the fragment is
 * started. Every click handler first checks that a meter is selected. When the arguments carry the
 * get-reading action, the store button instead returns the current reading to the calling activity
 * and finishes it.
 */
package com.daldevex.fit.fcmobile.ui.opm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.MultiBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.applications.binding.converters.AllTrueToTrueConverter;
import com.daldevex.fit.applications.binding.converters.InverseBooleanConverter;
import com.daldevex.fit.applications.binding.converters.OneWayBooleanToColorConverter;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDeviceManager;
import com.daldevex.fit.fcmobile.application.opm.IReadingsLogger;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.IApplication;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.hacks.interop.fcm.InterOpOPMHarness;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_opm)
public class FragmentOPM extends UserControl
{
    @ViewById
    ObservableEditText enterCommentsField;
    @ViewById
    FrameLayout wavelengthsFrame;
    @ViewById
    FrameLayout unitsFrame;
    @ViewById
    ObservableTextView lblReading;
    @ViewById
    ObservableTextView lblWavelength;
    @ViewById
    ObservableTextView lblRef;
    @ViewById
    ObservableTextView lblFreq;
    @ViewById
    ObservableTextView lblUnits;
    @ViewById
    ObservableButton storeButton;
    @ViewById
    ObservableButton startButton;
    @ViewById
    ObservableButton stopButton;
    @ViewById
    ObservableButton refButton;
    @ViewById
    ObservableButton wavelengthsButton;
    @ViewById
    ObservableButton unitsButton;
    @ViewById
    ObservableLinearLayout layoutReading;
    private IUnityContainer _container;
    private IOPMDeviceManager _opmManager;
    private final ILogger _logger = FCMLog.getLogger(this);
    /**
     * Holds every binding made in onStart so that onStop can dispose them all.
     */
    private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
    /**
     * Null until the get-reading mode first runs; a Boolean rather than a boolean so that "not yet
     * captured" can be told apart from false.
     */
    private Boolean _originalAutoLoggingEnabled;
    
    @Override
	public void onStop() {
		_logger.Debug("onStop");
		// Clearing after disposal lets the next onStart build a fresh set without piling on the
		// old bindings.
		for(IBinding binding: _bindings)
		{
			binding.Dispose();
		}
		_bindings.clear();
		super.onStop();
	}
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Without an activity nothing is resolved or bound.
		if(getActivity() != null)
		{
			_container = ((IApplication)getActivity().getApplication()).getContainer(getActivity());
			_opmManager = _container.Resolve(IOPMDeviceManager.class);
			_logger.Debug("onStart");
			// Each path walks from the manager through SelectedOPM to one formatted reading field
			// and pushes it one way into the view's Text; the units go to both the label and the
			// units button.
			_bindings.add(new Binding(_opmManager, "SelectedOPM.CurrentFormattedReading.Reading",lblReading,"Text",BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmManager, "SelectedOPM.CurrentFormattedReading.Wavelength",lblWavelength,"Text",BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmManager, "SelectedOPM.CurrentFormattedReading.Units",lblUnits,"Text",BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmManager, "SelectedOPM.CurrentFormattedReading.Units",unitsButton,"Text",BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmManager, "SelectedOPM.CurrentFormattedReading.Frequency",lblFreq,"Text",BindingMode.OneWay, null));
			_bindings.add(new Binding(_opmManager, "SelectedOPM.CurrentFormattedReading.Reference",lblRef,"Text",BindingMode.OneWay, null));
			// Each converter turns AreReadingsFrozen into one of its two colors, one pair for the
			// reading text and one for its background.
			OneWayBooleanToColorConverter main = new OneWayBooleanToColorConverter("#FFFFFF","#000000");
			OneWayBooleanToColorConverter alt = new OneWayBooleanToColorConverter("#FF93BFEC","#0093BFEC");
			_bindings.add(new Binding(_opmManager, "SelectedOPM.AreReadingsFrozen",lblReading,"FontColor",BindingMode.OneWay, main));
			_bindings.add(new Binding(_opmManager, "SelectedOPM.AreReadingsFrozen",layoutReading,"BackgroundColor",BindingMode.OneWay, alt));
			
			// The start button is visible only when both sources are true: auto-logging is enabled
			// and the start command can execute. Bind is called after all sources are added.
			MultiBinding m = new MultiBinding(startButton,"IsVisible", new AllTrueToTrueConverter());
	        m.AddSource(_opmManager, "ReadingsLogger.IsAutoLoggingEnabled");
	        m.AddSource(_opmManager, "ReadingsLogger.StartAutoLogging.CanExecute");
	        m.Bind();
	        _bindings.add(m);
	        
	        // The same rule applies to the stop button, using the stop command's CanExecute.
	        MultiBinding m1 = new MultiBinding(stopButton,"IsVisible", new AllTrueToTrueConverter());
	        m1.AddSource(_opmManager, "ReadingsLogger.IsAutoLoggingEnabled");
	        m1.AddSource(_opmManager, "ReadingsLogger.StopAutoLogging.CanExecute");
	        m1.Bind();
	        _bindings.add(m1);
	        
	        // Inverted, so storing by hand is visible only while auto-logging is off.
	        _bindings.add(new Binding(_opmManager,"ReadingsLogger.IsAutoLoggingEnabled",storeButton,"IsVisible",BindingMode.OneWay,new InverseBooleanConverter()));
	        
	        // Links the comments field to the logger's current notes; no mode or converter is
	        // given here.
	        _bindings.add(new Binding(_opmManager, "ReadingsLogger.CurrentLogNotes", enterCommentsField, "TextString", null));
			
	        // onStart runs each time the fragment restarts, so the get-reading mode may be set up
	        // more than once.
	        Bundle bundle = getArguments();
	        if(bundle != null)
	        {
		        String action = bundle.getString(Intents.VALUE);
		        if(Intents.GET_READINGFROMFCM_ACTION.equals(action))
		        {
		        	onGetReadingFromFCM(action);
		        }
	        }
		}
    }
    
    // Turns the store button into "Save and Return": hands the current reading back to the caller
    // and restores the previous auto-logging state afterwards
    private void onGetReadingFromFCM(String _action)
    {
    	final String action = _action;
    	final IReadingsLogger readingsLogger = _opmManager.getReadingsLogger();
    	// Captured once, before the first disabling, so the original state can be put back when returning.
    	if (_originalAutoLoggingEnabled == null)
    	{
    		_originalAutoLoggingEnabled = readingsLogger.getIsAutoLoggingEnabled();
    	}
    	// Unboxed into a final local so the posted runnable restores exactly the captured state.
    	final boolean isAutoLoggingEnabled = _originalAutoLoggingEnabled;
    	// Switching auto-logging off makes the store button visible, since its visibility is bound
    	// to the inverse of IsAutoLoggingEnabled.
    	readingsLogger.getSetIsAutoLoggingEnabled().ExecuteNow(false);
    	storeButton.setText("Save and Return");
    	// Replaces the button's click listener, so storeButton() below no longer runs for this
    	// button.
    	storeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IOPMDevice _opm = _opmManager.getSelectedOPM();
				// With no meter selected, no result is set, but the state is still restored and
				// the activity finished.
				if( _opm != null)
		    	{
					Intent result = new Intent(action);
		        	result.putExtra(Intents.VALUE, InterOpOPMHarness.Convert(_opm.getCurrentReadingValues()));
		        	// Returns RESULT_FIRST_USER, with the action as the intent action and the
		        	// converted reading under Intents.VALUE.
		        	getActivity().setResult(Activity.RESULT_FIRST_USER, result);
		    	}
		    	// Posted to the view's queue, so the auto-logging state is put back after this
		    	// click handler returns.
		    	v.post(new Runnable(){
					@Override
					public void run()
					{
						IReadingsLogger readingsLogger = _opmManager.getReadingsLogger();
				    	readingsLogger.getSetIsAutoLoggingEnabled().ExecuteNow(isAutoLoggingEnabled);
					}});
				getActivity().finish();
			}
		});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	_logger.Debug("onCreateView");
    	
        View view = inflater.inflate(R.layout.fragment_opm, container, false);
        LinearLayout topBar = (LinearLayout)view.findViewById(R.id.topBar);
		LinearLayout bottomBar = (LinearLayout)view.findViewById(R.id.bottomBar);
		ViewGroup.LayoutParams param_topBar = topBar.getLayoutParams();
		ViewGroup.LayoutParams param_bottomBar = bottomBar.getLayoutParams();
		// Both bars get twice the action bar height; for example, 56 px gives 112 px.
		int actionBarHeight = FCWindowManager.getActionBarHeight(getActivity());
		param_topBar.height = actionBarHeight*2;
		topBar.setLayoutParams(param_topBar);
		param_bottomBar.height = actionBarHeight*2;
		bottomBar.setLayoutParams(param_bottomBar);
        return view;
    }
    
    /**
     * Logs the current reading immediately, then applies a 500 debounce period to the button and
     * takes focus off the comments field.
     */
    @Click
    void storeButton()
    {
    	if (_opmManager.getSelectedOPM() != null) 
    	{
    		_opmManager.getReadingsLogger().getLogCurrentReading().ExecuteNow();
    		storeButton.debouncePeriod(500);
            enterCommentsField.clearFocus();
        }
    }

    @Click
    void stopButton()
    {
    	if (_opmManager.getSelectedOPM() != null) {
        	_opmManager.getReadingsLogger().getStopAutoLogging().Execute();
        }
    }

    @Click
    void startButton()
    {
    	if (_opmManager.getSelectedOPM() != null) {
        	_opmManager.getReadingsLogger().getStartAutoLogging().Execute();
        }
    }
    
    /**
     * Sets the reference on the selected meter and applies a longer 1200 debounce period to the
     * button.
     */
    @Click
    void refButton()
    {
    	if (_opmManager.getSelectedOPM() != null) {
    		_opmManager.getSelectedOPM().getSetReference().Execute();
    		refButton.debouncePeriod(1200);
        }
    }

    @Click
    void wavelengthsButton()
    {
    	if (_opmManager.getSelectedOPM() != null) {
    		openWavelengths();
        }
    }
    
    private void openWavelengths()
    {
    	
    	// The dialog instance comes from the container, and the tag names it in the fragment
    	// manager.
    	DialogSelectWavelength dialog = _container.Resolve(DialogSelectWavelength.class);
    	dialog.setStyle(DialogSelectWavelength.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
    	dialog.show(getActivity().getFragmentManager(), "SELECTWAVELENGTH_DIALOG");
    }

    @Click
    void unitsButton()
    {
    	
    	if (_opmManager.getSelectedOPM() != null) 
    	{
    		openUnits();
        }
    }
    
    private void openUnits()
    {
    	DialogSelectUnits dialog = _container.Resolve(DialogSelectUnits.class);
    	dialog.setStyle(DialogSelectWavelength.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
    	dialog.show(getActivity().getFragmentManager(), "SELECTUNITS_DIALOG");
    }

    /**
     * Tapping the units area opens the same dialog as the units button.
     */
    @Click
    void unitsFrame()
    {
    	if (_opmManager.getSelectedOPM() != null) 
    	{
    		openUnits();
        }
    }
    /**
     * Likewise, tapping the wavelength area opens the wavelength dialog.
     */
    @Click
    void wavelengthsFrame()
    {
    	if (_opmManager.getSelectedOPM() != null) 
    	{
    		openWavelengths();
        }
    }
}
