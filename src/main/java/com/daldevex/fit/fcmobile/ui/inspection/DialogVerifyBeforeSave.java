/*
 * Lets the user review the test information and name the report before saving, using the same
 * bindings as the plain test-info form plus a file-name field and Save and Cancel buttons. inject
 * keeps the container and computes a suggested file name once; onStart resolves the model and
 * workflow from the container and binds the widgets that onCreateDialog stored. Save runs the
 * workflow's save-report command with the typed name and the model's comments. onStop disposes the
 * bindings and commits the model whether the user saved or cancelled.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditFileName;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.setup.IFilenameProvider;
import com.daldevex.fit.fcmobile.application.setup.TestInfoSetup;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.fcmobile.ui.adapter.TextviewOverride;

import org.picocontainer.annotations.Inject;

/**
 * Used to edit info used in test
 */
public class DialogVerifyBeforeSave extends MessageBox {

	/**
	 * Created in onStart and disposed and cleared in onStop, so repeated starts do not duplicate
	 * bindings.
	 */
	private ObservableCollection<IBinding> _bindings = new ObservableCollection<IBinding>();
	/**
	 * Resolved from the container in onStart rather than injected; null skips binding and the
	 * commit.
	 */
	private TestInfoSetup _testInfoModel;
	/**
	 * Resolved in onStart and used only by the Save button, so Save depends on onStart having run.
	 */
	private ITestWorkflow _workflow;
	/**
	 * Computed once in inject and shown only as the file-name field's hint.
	 */
	private String _filenameHint;
	/**
	 * Kept so onStart can resolve the model and workflow each time the dialog starts.
	 */
	private IUnityContainer _container;
    
    // Controls
    private ObservableEditFileName fileName;
	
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
    public void inject(IUnityContainer container) {
    	_container = container;
    	IFilenameProvider namer = _container.Resolve(IFilenameProvider.class);
        IReporting reportSettings = _container.Resolve(IReporting.class);
        // Extension is ".html" only for the HTML report format; every other format gets ".pdf".
        String s = reportSettings.getFormat() == ReportFormat.HTML ? ".html" : ".pdf";
        // The provider's name, the archives folder and that extension are passed to
        // Utils.getNextAvailableFileName, and its result becomes the hint.
        _filenameHint = Utils.getNextAvailableFileName(namer.getFileName(), FCMConfig.ArchivesFolder, s);
    }	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

 	Context currentContext = new ContextThemeWrapper( getActivity(), 
      android.R.style.Theme_Holo_Dialog);    	
 	
        AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
        builder.setIcon(R.drawable.ic_test_info);
        builder.setTitle(R.string.SaveReport);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialogfragment_inspection_verify_before_save, 
											(ViewGroup) getActivity().findViewById(android.R.id.content), false);
	
		fileName = (ObservableEditFileName)dialog_view.findViewById(R.id.fileName);
		// Set as a hint, not as text, so the string passed on Save is whatever the user actually
		// typed.
		fileName.setHint(_filenameHint);
		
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
        
        // Cancel only dismisses; onStop still commits any edits made in the form.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	               dialog.dismiss();
	           }
        });
     
        builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   // Comments are read from the model, not from the testComments widget, so Save
	        	   // passes the value the binding has pushed into TestInfo.
	        	   _workflow.getSaveReport().Execute(fileName.getTextString(), 
	        			   							 _testInfoModel.getTestInfo().getTestComments());
	        	   dialog.dismiss();
	           }
        });

        return builder.create();
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
	    // Looked up on every start, so a restarted dialog binds to whatever instance the container
	    // returns at that time.
	    _testInfoModel = _container.Resolve(TestInfoSetup.class);
	    _workflow = _container.Resolve(ITestWorkflow.class);
	    
	    // Do not perform binding here if model isn't available
	    if (_testInfoModel == null) return;
	    
    	// Converter for the integer Index and Increment fields: the model's Integer is shown as
    	// decimal text.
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
    			// Typed text becomes a non-negative int: "7" gives 7, "-5" is clamped to 0, and
    			// unparseable or non-String input falls back to 0.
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
    	
    	// Same bindings as the test-info form: model, property path, widget, the widget's
    	// TextString property and an optional converter for the integer fields.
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

		// Hidden only when both the config key and the static edition flag are false; INVISIBLE
		// keeps the row's space in the layout.
		if ((!FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false)) && (!Bootstrapper.IS_ATT_EDITION))
		{
	    	// hide textviews and textboxes
			lblTraySlot.setVisibility(View.INVISIBLE);
	    	traySlot.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onStop() {
        // Dispose runs before the commit below, so the widgets no longer feed the model once it is
        // committed.
        for (IBinding binding : _bindings) {
            binding.Dispose();
        }
        _bindings.clear();
        
        // Runs after Save and after Cancel alike, so edits to the test information are kept either
        // way.
        if (_testInfoModel != null) _testInfoModel.CommitChanges();
        
		super.onStop();
	}
}
