/*
 * Edits the test information held by the injected TestInfoSetup through two-way bindings between
 * edit boxes and dotted property paths on that model. onCreateDialog inflates the layout and
 * stores its widgets in fields; onStart, which runs later, binds those widgets, relabels three
 * captions and may hide the tray-slot row. onStop disposes every binding, empties the list and
 * commits the model. The builder adds no buttons and the dialog is not cancelable, so closing it
 * relies on other means while edits are still committed on stop.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IConverter;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.setup.TestInfoSetup;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.adapter.TextviewOverride;

import org.picocontainer.annotations.Inject;

/**
 * Used to edit info used in test
 */
public class DialogTestInfo extends MessageBox {

	/**
	 * Filled in onStart and cleared in onStop, so a stop followed by a new start builds a fresh
	 * set instead of stacking duplicates on the same widgets.
	 */
	private ObservableCollection<IBinding> _bindings = new ObservableCollection<IBinding>();
	/**
	 * Stays null until injection; onStart then skips all binding and onStop skips the commit.
	 */
	private TestInfoSetup _testInfoModel;
    
    // Controls
    private ObservableEditText cableID;
    private ObservableEditText connectorID;
    private ObservableEditText traySlot;
    private ObservableEditText fiberID;
    private ObservableEditText fiberIndex;
    private ObservableEditText fiberStep;
    private ObservableEditText testComments;
    
    private TextView lblCableID;
    private TextView lblConnectorID;
    private TextView lblTraySlot;
    private TextView lblFiberID;
	
    @Inject
    public void inject(TestInfoSetup testInfoSetup) {
    	_testInfoModel = testInfoSetup;
    }	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
 	Context currentContext = new ContextThemeWrapper( getActivity(), 
      android.R.style.Theme_Holo_Dialog);    	
 	
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
        builder.setIcon(R.drawable.ic_test_info);
        builder.setTitle("Test Information");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Passing the content root with attachToRoot false lets the layout's parameters resolve
		// against a parent while leaving the view free for the AlertDialog to host.
		View dialog_view = inflater.inflate(R.layout.dialogfragment_inspection_test_info, 
											(ViewGroup) getActivity().findViewById(android.R.id.content), false);
		
		// These fields must be set here, because onStart binds them and would otherwise get nulls.
		cableID = (ObservableEditText)dialog_view.findViewById(R.id.cableID);
		connectorID = (ObservableEditText)dialog_view.findViewById(R.id.connectorID);
		traySlot = (ObservableEditText)dialog_view.findViewById(R.id.traySlot);
		fiberID = (ObservableEditText)dialog_view.findViewById(R.id.fiberID);
		fiberIndex = (ObservableEditText)dialog_view.findViewById(R.id.fiberIndex);
		fiberStep = (ObservableEditText)dialog_view.findViewById(R.id.fiberStep);
		testComments = (ObservableEditText)dialog_view.findViewById(R.id.testComments);
		
		lblCableID = (TextView)dialog_view.findViewById(R.id.lblCableID);
		lblConnectorID = (TextView)dialog_view.findViewById(R.id.lblConnectorID);
		lblTraySlot = (TextView)dialog_view.findViewById(R.id.lblTraySlot);
		lblFiberID = (TextView)dialog_view.findViewById(R.id.lblFiberID);
		
		builder.setView(dialog_view);

        // Not dismissed on back press or touch outside
        builder.setCancelable(false);
        
     return builder.create();
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
	    // Do not perform binding here if model isn't available
	    if (_testInfoModel == null) return;
	    
    	// Used for the integer Index and Increment properties. Convert turns the model's Integer
    	// into its decimal text.
    	IConverter intToString = new IConverter()
    	{
    		@Override
    		public Object Convert(Object source)
    		{
    			Integer number = (Integer)source;
    			return String.valueOf(number);
    		}
    		
    		@Override
    		public Object ConvertBack(Object dest)
    		{
    			// Text typed by the user becomes a non-negative int: "12" gives 12, "-3" is
    			// clamped to 0, and "abc", an empty string or a non-String value throws and falls
    			// back to 0.
    			Integer retVal = 0;
    			try
    			{
   					retVal = Integer.parseInt((String)dest);
    				if (retVal < 0) retVal = 0;
    			}
    			catch (Exception ex)
    			{
    				retVal = 0;
    			}			
    			return retVal;
    		}
    	};	
    	
    	// Each binding links the model, a property path (nested ones like FiberID.Index go through
    	// TestInfo.FiberID), a widget, the widget's TextString property and an optional converter;
    	// plain text fields pass null.
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.CableID"  , cableID        , "TextString", null));
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.ConnectorID", connectorID   , "TextString", null));
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.TraySlot", traySlot   , "TextString", null));
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.FiberID.FiberName", fiberID     , "TextString", null));
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.FiberID.Index"    , fiberIndex  , "TextString", intToString));
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.FiberID.Increment", fiberStep   , "TextString", intToString));
    	_bindings.add(new Binding(_testInfoModel, "TestInfo.TestComments", testComments   , "TextString", null));
	    
    	// Set textview name
    	TextviewOverride.replace(lblCableID, "CableID");
    	TextviewOverride.replace(lblConnectorID, "ConnectorID");
    	TextviewOverride.replace(lblFiberID, "FiberID");

		// The tray-slot row stays visible if either the stored config key or the static edition
		// flag is true; it is hidden only when both are false. INVISIBLE keeps its layout space.
		if ((!FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false)) && (!Bootstrapper.IS_ATT_EDITION))
		{
	    	// hide textviews and textboxes
			lblTraySlot.setVisibility(View.INVISIBLE);
	    	traySlot.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onStop() {
        // Bindings are torn down first, then the model is committed, so the commit happens after
        // the widgets stop feeding the model.
        for (IBinding binding : _bindings) {
            binding.Dispose();
        }
        _bindings.clear();
        
        // Runs on every stop, so whatever was typed is committed; the dialog offers no way to
        // discard edits.
        if (_testInfoModel != null) _testInfoModel.CommitChanges();
        
		super.onStop();
	}
}
