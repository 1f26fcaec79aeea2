/*
 * Asks for a file name and saves the current image under it. inject resolves the filename provider
 * and computes a suggested name, which becomes the hint of the text field built in onCreateDialog.
 * onStart resolves the selected inspection workflow, and the Save button hands the typed name to
 * that workflow's SaveImage command. Injection must happen before onCreateDialog and onStart,
 * because both use the hint or the container that inject sets.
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

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditFileName;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.ObservableCollection;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.application.setup.IFilenameProvider;
import com.daldevex.fit.fcmobile.application.setup.TestInfoSetup;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.IInspectionWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.IWorkflowManagerT;
import com.daldevex.fit.fcmobile.ui.MessageBox;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import org.picocontainer.annotations.Inject;

public class DialogImageFileName extends MessageBox
{
	private ObservableEditFileName fileName;
	
	private ILogger                _logger                = FCMLog.getLogger(this);
	private ObservableCollection<IBinding> _bindings      = new ObservableCollection<IBinding>();
	
	private IUnityContainer        _container;
	private IInspectionWorkflow    _workflow;
	
	private TestInfoSetup _testInfoModel;
	private String _filenameHint;

	@Inject
	public void inject(IUnityContainer container)
	{
		_container = container;
		// The hint is the provider's name passed through getNextAvailableFileName for the archives
		// folder and the ".png" extension.
		IFilenameProvider namer = _container.Resolve(IFilenameProvider.class);
		_filenameHint = Utils.getNextAvailableFileName(namer.getFileName(), FCMConfig.ArchivesFolder, ".png");
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_test_info);
		builder.setTitle(R.string.Save);
		// getLayout inflater and create custom view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The content view is given only for layout parameters; because attachToRoot is false, the
		// inflated view is not added to it.
		View convertView = inflater.inflate(R.layout.dialogfragment_image_filename, (ViewGroup) getActivity().findViewById(android.R.id.content), false);
		this.fileName = (ObservableEditFileName) convertView.findViewById(R.id.fileName);
		// Save passes the field's own text, not this hint.
		this.fileName.setHint(_filenameHint);
		builder.setView(convertView);
		// add buttons

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Only capture and test workflows get a SaveImage call. For any other workflow, or
				// none selected, the dialog just closes without saving.
				if(_workflow instanceof ICaptureWorkflow)
				{
					((ICaptureWorkflow) _workflow).getSaveImage().Execute(fileName.getTextString());
				} 
				else if(_workflow instanceof ITestWorkflow)
				{
					((ITestWorkflow) _workflow).getSaveImage().Execute(fileName.getTextString());
				}
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Locate our dependencies
		_testInfoModel = _container.Resolve(TestInfoSetup.class);
		// Resolved by its raw interface type, so the generic parameter is unchecked; the Save
		// handler tests which kind of workflow it actually received.
		IWorkflowManagerT<IInspectionWorkflow> workflowMgr = _container.Resolve(IWorkflowManagerT.class);
		_workflow = workflowMgr.getSelectedWorkflow();

		if(_testInfoModel != null)
		{
		

		}
	}

	@Override
	public void onStop()
	{
		// dispose of bound data sources
		for(IBinding b : _bindings)
		{
			// Disposes any bindings, and the clear below keeps a later stop from disposing them
			// twice.
			b.Dispose();
		}
		_bindings.clear();
		super.onStop();
	}
}
