/*
 * Shows the microscope's live video, captured still images and fiber test results, and ties the
 * on-screen controls to whichever inspection workflow the workflow manager has selected. onStart
 * resolves the services from the application's container, listens to the manager, calls doBindings
 * and updates the screen-on flag. onStop reverses this through clearBindings. When the manager's
 * SelectedWorkflow changes, clearBindings and then doBindings run together on the application
 * handler, so the controls follow the new workflow. Video frames arrive through the presenter's
 * NewVideoFrame event, and workflow or inspection-model property changes arrive through handlers.
 * Each of these posts its view updates to FCMobileApp.getHandler() before touching any view. The
 * fields _workflow, _inspectionModel, _bindings and _inspectionBindings are shared by all of these
 * paths, and clearBindings needs _presenter, so doBindings must have run before it.
 */
package com.daldevex.fit.fcmobile.ui.inspection;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.Binding;
import com.daldevex.fit.applications.binding.BindingMode;
import com.daldevex.fit.applications.binding.IBinding;
import com.daldevex.fit.applications.binding.IMultiConverter;
import com.daldevex.fit.applications.binding.MultiBinding;
import com.daldevex.fit.applications.binding.android.widgets.ObservableButton;
import com.daldevex.fit.applications.binding.android.widgets.ObservableEditText;
import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.applications.binding.android.widgets.ObservableToggleButton;
import com.daldevex.fit.applications.binding.converters.InverseBooleanConverter;
import com.daldevex.fit.applications.events.IEventScope;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.dotnet.IActionT;
import com.daldevex.fit.dotnet.IPropertyChangedEventHandler;
import com.daldevex.fit.dotnet.PropertyChangedEventArgs;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionDocumentModel;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionWorkflowManager;
import com.daldevex.fit.fcmobile.application.inspection.IMicroscopePresenter;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.ReportingMethod;
import com.daldevex.fit.fcmobile.application.setup.TestInfoSetup;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.IInspectionWorkflow;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.FocusRegion;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.VideoFrameData;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.FCWindowManager;
import com.daldevex.fit.fcmobile.ui.IApplication;
import com.daldevex.fit.fcmobile.ui.UserControl;
import com.daldevex.fit.fcmobile.ui.Window;
import com.daldevex.fit.fcmobile.ui.adapter.AutoCenterConverter;
import com.daldevex.fit.fcmobile.ui.adapter.MagnificationToBooleanConverter;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.fcmobile.ui.adapter.ZoneAdapter;
import com.daldevex.fit.fcmobile.ui.widget.FocusBar;
import com.daldevex.fit.fcmobile.ui.widget.HighWaterMark;
import com.daldevex.fit.fcmobile.ui.widget.IMessageBar;
import com.daldevex.fit.fcmobile.ui.widget.ImageDisplay;
import com.daldevex.fit.hacks.interop.Intents;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.VideoImage;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/// <summary>
/// This provides the Main pane UI of the FiberChekMOBILE tool.Tasks accomplished 
/// by this fragment
///	 1. Control Display and commands (functionality) 
///		ProvidesUI fields and buttons for FocusBar,messsage bar (for 
///		showing string status messages), InspectionPanel, 
///		ICommands for capture, go live, test and 
///		save reports and others
///	 2. image display
///		surface for display live video frames and displays PASS/FAIL 
///		(from zones), Frame Border colors (from zones), 
/// 3. Pass Fail Status and Zone Results
///		Controls mapped for PASS/FAIL Online state, individual zone 
///		results for on-line, still capture and test (fiber inspection with 
///		analysis) use cases
///		
/// The layout 
/// The Screen layout is sized for landscape or portrait orientation when the
/// view is created
///	</summary>
@EFragment(R.layout.fragment_inspection)
public class FragmentInspection extends UserControl {
	// Fields
	private final ILogger _logger;

	/**
	 * Dependency container taken from the application in onStart. It resolves services and every
	 * dialog shown here, and it stays null if onStart ran without an activity.
	 */
	private IUnityContainer _container;

	/**
	 * Undoes onStart: stops listening to the manager, hides the test info menu item and disposes
	 * all bindings before the framework stop. clearBindings reads _presenter, so this relies on
	 * onStart having resolved it.
	 */
	@Override
	public void onStop() {

		// The manager is null when onStart found no activity, and then no handler was ever added.
		if (this._workflowManager != null) {
			this._workflowManager.PropertyChanged().RemoveHandler(
					this._workflowManagerHandler);
		}

		// cleanup the TestInfo if applicable
		if (null != _testInfo) {
			// Hiding the item stops the test info entry from showing while the fragment is
			// stopped. doBindings sets its visibility again on the next start.
			_testInfo.setVisible(false);
		}

		// Bindings are disposed before super.onStop so no binding pushes values into views after
		// the fragment stops.
		this.clearBindings();

		super.onStop();
	}

	/**
	 * Disposes the workflow-level bindings and the inspection-model bindings in
	 * _inspectionBindings, and forgets the inspection model so the next sync hooks it again.
	 * Expects _presenter to be set, so doBindings must have run first.
	 */
	private void clearBindings() {
		// Workflow and presenter bindings are disposed first, then the list is emptied so a later
		// doBindings starts from nothing.
		for (IBinding binding : _bindings) {
			binding.Dispose();
		}

		_bindings.clear();
		// doBindings adds this handler only on the licensed-microscope path, but it is removed
		// here in every case.
		this._presenter.NewVideoFrame().RemoveHandler(_videoHandler);
		// Null when the manager had no selected workflow at the last doBindings.
		if (this._workflow != null) {
			this._workflow.PropertyChanged().RemoveHandler(_workflowHandler);
		}
		// Only a test workflow sets _inspectionModel, so this block is skipped for capture
		// workflows.
		if (this._inspectionModel != null) {
			for (IBinding binding : _inspectionBindings) {
				binding.Dispose();
			}
			_inspectionBindings.clear();
			this._inspectionModel.PropertyChanged().RemoveHandler(
					_inspectionHandler);
			// Clearing the reference makes the identity check in syncWithInspectionModel see a
			// change next time, so the handler and bindings are registered again.
			this._inspectionModel = null;
		}

		// Detaching the views means the shared message bar keeps no reference to this fragment's
		// views. initializeMessageHandler attaches them again.
		_statusMessageHandler.setTextView(null);
		_statusMessageHandler.setLayout(null);
	}

	/**
	 * Bindings made by doBindings against the workflow, presenter and test info setup. Only
	 * doBindings fills this list and only clearBindings empties it.
	 */
	private ArrayList<IBinding> _bindings = new ArrayList<IBinding>();
	/**
	 * Bindings against the current inspection document model. syncWithInspectionModel owns this
	 * list and replaces its contents whenever the model changes.
	 */
	private ArrayList<IBinding> _inspectionBindings = new ArrayList<IBinding>();

	/**
	 * Receives each live frame from the presenter. The bitmap is built on the calling thread, and
	 * the view work is posted to the application handler. The frame values go into this object's
	 * fields, and the posted Runnable reads those fields when it runs, not when it was posted. So
	 * if two frames arrive before the first Runnable runs, both Runnables draw the second frame.
	 */
	private IActionT<VideoFrameData> _videoHandler = new IActionT<VideoFrameData>() {
		Bitmap bm;
		int focus;
		int focusHW;
		FocusRegion focusRegion;

		public void Invoke(final VideoFrameData item) {
			bm = VideoImage.CreateBitmap(item.Width, item.Height,
					item.ImageBytes);
			focus = item.Focus;
			focusHW = item.FocusHW;
			focusRegion = item.FocusType;

			// Every handler in this class reaches the views through this same posted route.
			FCMobileApp.getHandler().post(new Runnable() {
				public void run() {
					// The meters are shown again on every frame because restoreImage and the
					// unlicensed path in doBindings can hide them.
					focusBarMetrics.setVisibility(View.VISIBLE);
					focusBarHW.setVisibility(View.VISIBLE);
					focusBar.setProgress(focus);
					focusBar.setRegion(focusRegion);
					focusBarHW.setLevel(focusHW);
					// Magnification is read from the presenter when the frame is drawn, not when
					// it arrives.
					image.setImageBitmap(bm,
							_presenter.getMagnification());
					image.invalidate();
				}
			});
		}
	};

	/**
	 * Reacts to three workflow property names and ignores all others. IsInspected either draws the
	 * test result or resets the border, LastCapturedImage redraws through restoreImage, and IsLive
	 * updates the screen-on flag. Each reaction is posted to the application handler.
	 */
	private IPropertyChangedEventHandler _workflowHandler = new IPropertyChangedEventHandler() {

		public void Invoke(Object sender, PropertyChangedEventArgs e) {
			if (e.getPropertyName().equals("IsInspected")) {
				FCMobileApp.getHandler().post(new Runnable() {

					public void run() {
						// For example, when a test finishes, IsInspected becomes true on a test
						// workflow and the result is drawn. When it turns false again, or the
						// workflow is a capture workflow, only the border colour is reset.
						if (_workflow instanceof ITestWorkflow
								&& ((ITestWorkflow) _workflow)
										.getIsInspected()) {
							showTestResult();
						} else {
							// image border
							resetImageBorder();
						}
					}
				});
			} else if (e.getPropertyName().equals("LastCapturedImage")) {
				FCMobileApp.getHandler().post(new Runnable() {

					public void run() {
						_logger.Debug("Displaying new captured image...");
						restoreImage();
					}
				});
			} else if (e.getPropertyName().equals("IsLive")) {
				FCMobileApp.getHandler().post(new Runnable() {

					public void run() {
						updateWakeLock();
					}
				});
			}
		}

	};

	/**
	 * Redraws the whole test result for any property change of the inspection model, such as
	 * overlays, magnification or the selected image. It is registered only through
	 * syncWithInspectionModel.
	 */
	private IPropertyChangedEventHandler _inspectionHandler = new IPropertyChangedEventHandler() {

		public void Invoke(Object sender, PropertyChangedEventArgs e) {

			FCMobileApp.getHandler().post(new Runnable() {

				public void run() {
					showTestResult();
				}
			});
		}
	};

	/**
	 * Casts _workflow to ITestWorkflow without checking, so callers reach it only for test
	 * workflows. The IsInspected handler, restoreImage and the test branch of doBindings all check
	 * the type first. It does nothing when there is no document model or no last inspection
	 * result.
	 */
	@UiThread // runs on the UI thread
	protected void showTestResult() {
		if (this._workflow != null) {
			IInspectionDocumentModel _documentModel = ((ITestWorkflow) this._workflow)
					.getInspectionDocumentModel();

			if (_documentModel != null) {
				// The sync runs first so that _inspectionModel, read below, is this document model
				// and its handler and bindings are in place.
				syncWithInspectionModel(_documentModel);
				CombinedInspectionResult cir = ((ITestWorkflow) this._workflow)
						.getLastInspectionResult();

				if (cir == null)
					return;

				// The adapter needs the activity as context, so the zone list is filled only while
				// the fragment is attached. The image and the pass/fail display are still updated
				// when it is not.
				if (isAdded()) {
					ZoneAdapter zones = new ZoneAdapter(getActivity(),
							android.R.id.text1);
					zones.addAll(cir.CombinedEvaluation.Zones);
					zoneResults.setAdapter(zones);
				}

				FCProImage fcProImage = _inspectionModel.getSelectedImage();

				// With overlays on, the FCProImage is flattened at its own width and height into
				// one bitmap. Without overlays, only its plain Image is shown.
				if (_inspectionModel.getShowOverlays()) {
					image.setImageBitmap(
							FCProImage.Flatten(fcProImage,
									fcProImage.getWidth(),
									fcProImage.getHeight()),
							_inspectionModel.getSelectedMagnification());
				} else {
					image.setImageBitmap(fcProImage.Image,
							_inspectionModel.getSelectedMagnification());

					// in portrait, hide the zone results
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						zoneResults.setVisibility(View.GONE);
					}
				}

				image.invalidate();

				// Change the image border color
				if (cir.CombinedEvaluation.PassesAll) {
					imageBorder.setBackgroundColor(0xff00ff00);
					inspectionResult.setText(R.string.PASS);
					inspectionResult.setTextColor(0xff00ff00);
					inspectionPassFailIcon
							.setImageResource(R.drawable.ic_pass);
					inspectionPassFailIcon.invalidate();
				} else {
					imageBorder.setBackgroundColor(0xffff0000);
					inspectionResult.setText(R.string.FAIL);
					inspectionResult.setTextColor(0xffff0000);
					inspectionPassFailIcon
							.setImageResource(R.drawable.ic_fail);
					inspectionPassFailIcon.invalidate();
				}
			}
		}

	}

	/**
	 * Posts its own Runnable, so it can be called from any thread. It sets a fixed colour that
	 * differs from the one restoreImage uses.
	 */
	private void resetImageBorder() {
		FCMobileApp.getHandler().post(new Runnable() {

			public void run() {
				imageBorder.setBackgroundColor(Color.parseColor("#52575B"));
			}
		});
	}

	/**
	 * Rebuilds everything when another workflow is selected. clearBindings and doBindings run in
	 * one posted Runnable, so the old workflow is fully released before the new one is bound.
	 */
	private IPropertyChangedEventHandler _workflowManagerHandler = new IPropertyChangedEventHandler() {

		public void Invoke(Object sender, PropertyChangedEventArgs e) {
			if (e.getPropertyName().equals("SelectedWorkflow")) {
				FCMobileApp.getHandler().post(new Runnable() {
					public void run() {
						clearBindings();
						doBindings();
					}
				});
			}
		}
	};

	// UI Elements
	@ViewById
	ImageDisplay image;
	@ViewById
	RelativeLayout imageBorder;
	@ViewById
	FocusBar focusBar;
	@ViewById
	HighWaterMark focusBarHW;
	/**
	 * The save and live button fields start as the injected views, but doBindings replaces them
	 * with the matching views from the test or capture control panel.
	 */
	@ViewById
	ObservableButton saveButton;
	@ViewById
	ObservableButton liveButton;
	@ViewById
	ObservableButton freezeButton;
	@ViewById
	ObservableButton calibrationButton;
	@ViewById
	ObservableButton profileButton;
	@ViewById
	ObservableButton autoFocusButton;
	@ViewById
	ObservableToggleButton autocenterButton;
	@ViewById
	ObservableToggleButton magnifyButton;
	@ViewById
	ObservableButton testButton;
	@ViewById
	ObservableButton saveReportButton;
	@ViewById
	ObservableToggleButton overlayButton;
	@ViewById
	ObservableToggleButton inspectionMagnifyButton;
	@ViewById
	ObservableTextView message;
	@ViewById
	ObservableLinearLayout messageBar;
	@ViewById
	ObservableLinearLayout testControls;
	@ViewById
	ObservableLinearLayout captureControls;
	/**
	 * Its visibility is changed by showTestResult, overlayButton and resultsSummaryCombined.
	 */
	@ViewById
	ListView zoneResults;
	@ViewById
	ObservableLinearLayout resultsSummary;
	@ViewById
	LinearLayout resultsSummaryCombined;
	@ViewById
	ObservableLinearLayout resultsPlaceholder;
	@ViewById
	ObservableLinearLayout inspectedImageControls;
	@ViewById
	ObservableLinearLayout focusBarMetrics;
	@ViewById
	ObservableLinearLayout imageControls;
	@ViewById
	ObservableLinearLayout enterCommentsBox;
	@ViewById
	ObservableEditText enterCommentsField;
	@ViewById
	ObservableLinearLayout enterCommentsBackground;
	@ViewById
	TextView inspectionResult;
	@ViewById
	ImageView inspectionPassFailIcon;
	@ViewById
	ObservableLinearLayout requestQuote;
	@ViewById
	Button requestQuoteButton;

	/**
	 * Menu item found inside the window menu callback in doBindings. It stays null until that
	 * callback runs or if the menu has no such item.
	 */
	private MenuItem _testInfo;

	// Workflow member variables
	private IInspectionDocumentModel _inspectionModel;
	/**
	 * Resolved in onStart. It supplies live frames, magnification, autofocus, auto-center and
	 * overlay commands.
	 */
	private IMicroscopePresenter _presenter;
	/**
	 * Set from the manager on each doBindings, and may be a test or a capture workflow. Several
	 * click handlers cast it to one interface without checking, relying on their buttons being
	 * shown only for that workflow type.
	 */
	private IInspectionWorkflow _workflow;

	private IInspectionWorkflowManager _workflowManager;

	private IEventScope _eventScope;

	/**
	 * Its reporting method decides whether a save opens a dialog first or saves straight away.
	 */
	private IReporting _archiveOptions;

	/**
	 * Shared message bar service. It shows this fragment's views only between
	 * initializeMessageHandler and clearBindings.
	 */
	private IMessageBar _statusMessageHandler;

	/**
	 * Holds the test info whose comments are bound to the comments field and sent with each saved
	 * report.
	 */
	private TestInfoSetup _testInfoSetup;

	// Finished the Fields. Now the Methods
	/// <summary>
	/// Constructor 
	/// </summary>
	public FragmentInspection() {
		super();
		// The logger is created per instance, so it is ready before any lifecycle method runs.
		this._logger = FCMLog.getLogger(this);
	}

	@Click
	void requestQuoteButton() {
		// Needs _container from onStart. The dialog is shown with the Holo dialog theme under a
		// fixed tag in the activity's fragment manager.
		DialogRequestQuote requestQuoteDialog = _container
				.Resolve(DialogRequestQuote.class);
		requestQuoteDialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		requestQuoteDialog.show(getActivity().getFragmentManager(),
				"REQUESTQUOTE_DIALOG");
	}

	/**
	 * The order matters. Services are resolved before doBindings, which uses the presenter,
	 * message bar and test info setup. updateWakeLock comes after doBindings because it reads the
	 * _workflow set there. The intent check comes last so it can override the save report button
	 * after the bindings are built. Without an activity, nothing here runs and the fields stay
	 * null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (this.getActivity() != null) {
			_container = ((IApplication) this.getActivity().getApplication())
					.getContainer(this.getActivity());

			this._workflowManager = _container
					.Resolve(IInspectionWorkflowManager.class);
			this._workflowManager.PropertyChanged().AddHandler(
					this._workflowManagerHandler);

			this._presenter = _container.Resolve(IMicroscopePresenter.class);
			this._testInfoSetup = _container.Resolve(TestInfoSetup.class);
			this._archiveOptions = _container.Resolve(IReporting.class);

			this._eventScope = _container.Resolve(IEventScope.class);

			this._statusMessageHandler = _container.Resolve(IMessageBar.class);

			this.doBindings();

			this.updateWakeLock();

			// check for an intent and change the flow
			Bundle args = getArguments();
			if (null != args) {
				// The action is read under the Intents.VALUE key. Any value other than the
				// saved-inspection action leaves the normal flow unchanged.
				String intent = args.getString(Intents.VALUE);

				if (Intents.GET_SAVEDINSPECTIONFROMFCM_ACTION.equals(intent)) {
					this.onGetSavedInspectionFromFCM(intent);
				}
			}
		}
	}

	private void onGetSavedInspectionFromFCM(final String intent) {
		//disable save button
		saveButton.setIsEnabled(false);
		saveReportButton.setText("Save and Return");
		saveReportButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						IMicroscope microscope = _workflowManager
								.getSelectedWorkflow()
								.getMPCSelector()
								.getSelectedMicroscope();
						// With no selected microscope, nothing is saved and no result is set, but
						// the activity still goes live and finishes.
						if (microscope != null) {
							saveReportImpl("");
							// saveReportImpl runs with ExecuteNow, and the file is read afterwards
							// from the workflow as its last saved file.
							File saveFile = _workflowManager
									.getSelectedWorkflow()
									.getLastSavedFile();
							if (saveFile != null) {
								Intent i = new Intent(intent);
								i.putExtra(Intents.VALUE,
										saveFile.getAbsolutePath());
								getActivity().setResult(1, i);
							}
						}
						arg0.post(new Runnable() {
							@Override
							public void run() {
							}
						});
						// The workflow is switched back to live before the activity finishes.
						liveButton();
						getActivity().finish();
					}
				});
	}

	/**
	 * Sets the keep-screen-on flag while a capture workflow is live and clears it when it is not.
	 * It changes nothing for a workflow that is not an ICaptureWorkflow, or when there is no
	 * workflow or activity.
	 */
	private void updateWakeLock() {
		if (this._workflow != null) {
			if (this.getActivity() != null) {
				if (this._workflow instanceof ICaptureWorkflow) {
					if (((ICaptureWorkflow) this._workflow).getIsLive()) {
						this._logger.Debug("WakeLock: ON");
						this.getActivity().getWindow()
								.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						this._logger.Debug("WakeLock: OFF");
						this.getActivity().getWindow()
								.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			}
		}
	}

	/// <summary>
	/// Initialize status messages
	/// </summary>
	private void initializeMessageHandler() {
		// The message is cleared after attaching the views, so a message from an earlier binding
		// is not shown again.
		if (null != _statusMessageHandler) {
			_statusMessageHandler.setTextView(message);
			_statusMessageHandler.setLayout(messageBar);
			_statusMessageHandler.ClearMessage();
		}
	}

	/// <summary>
	/// Inspection model related binding
	/// </summary>
	void syncWithInspectionModel(
			IInspectionDocumentModel newInspectionModel) {
		// Uses identity comparison, so passing the same model again does nothing and its bindings
		// are not duplicated.
		if (_inspectionModel != newInspectionModel) {
			if (_inspectionModel != null) {
				for (IBinding binding : _inspectionBindings) {
					binding.Dispose();
				}
				_inspectionBindings.clear();

				_inspectionModel.PropertyChanged().RemoveHandler(
						_inspectionHandler);
			}

			if (newInspectionModel != null) {
				// Removing before adding makes sure the handler is registered on the new model
				// only once.
				newInspectionModel.PropertyChanged().RemoveHandler(
						_inspectionHandler);
				_inspectionModel = newInspectionModel;
				_inspectionModel.PropertyChanged().AddHandler(_inspectionHandler);

				// The CanExecute state of each model command drives whether its button is enabled.
				_inspectionBindings.add(new Binding(_inspectionModel,
						"ToggleMagnification.CanExecute",
						inspectionMagnifyButton, "IsEnabled",
						BindingMode.OneWay, null));
				_inspectionBindings
						.add(new Binding(_inspectionModel,
								"ToggleShowOverlays.CanExecute", overlayButton,
								"IsEnabled", BindingMode.OneWay, null));

				// MagnificationToBooleanConverter turns the selected magnification into the
				// button's checked state.
				_inspectionBindings.add(new Binding(_inspectionModel,
						"SelectedMagnification", inspectionMagnifyButton,
						"IsChecked", BindingMode.OneWay,
						new MagnificationToBooleanConverter()));
				_inspectionBindings.add(new Binding(_inspectionModel,
						"ShowOverlays", overlayButton, "IsChecked",
						BindingMode.OneWay, null));
			}
		}
	}

	/// <summary>
	/// Calibration Button Event Handler
	/// </summary>
	@Click
	void calibrationButton() {
		// Logs each available calibration name, then shows the selection dialog. This needs a
		// bound _workflow and _container.
		for (Calibration cal : this._workflow.getMPCSelector()
				.getAvailableCalibrations()) {
			this._logger.Debug(cal.getName());
		}

		DialogSelectCalibration selectCalibration = _container
				.Resolve(DialogSelectCalibration.class);
		selectCalibration.setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Holo_Dialog);
		selectCalibration.show(getActivity().getFragmentManager(),
				"SELECTCALIBRATION_DIALOG");
	}

	/// <summary>
	/// Profile Button Event Handler
	/// </summary>
	@Click
	void profileButton() {
		// Same pattern as calibrationButton, logging profile names before showing the profile
		// dialog.
		for (InspectionProfile prof : this._workflow.getMPCSelector()
				.getAvailableProfiles()) {
			this._logger.Debug(prof.Name);
		}

		DialogSelectProfile selectProfile = _container
				.Resolve(DialogSelectProfile.class);
		selectProfile.setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Holo_Dialog);
		selectProfile.show(getActivity().getFragmentManager(),
				"SELECTPROFILE_DIALOG");
	}

	/// <summary>
	/// Live Button Event Handler
	/// </summary>
	void liveButton() {
		// Has no @Click annotation; it is reached through the listener set in doBindings and
		// through the saved-inspection flow. The ITestWorkflow check comes first, and nothing
		// happens when the workflow is neither type.
		if (this._workflow instanceof ITestWorkflow) {
			((ITestWorkflow) this._workflow).getGoLive().Execute();
		} else if (this._workflow instanceof ICaptureWorkflow) {
			((ICaptureWorkflow) this._workflow).getGoLive().Execute();
		}
	}

	/// <summary>
	/// Save Button Event Handler
	/// </summary>
	void saveButton() {
		// User can configure Recording on this Tool
		// and this will guide open the dialog box for saving image
		if (this._archiveOptions.getMethod() == ReportingMethod.Manual) {
			// Focus is moved to the activity's content root before the file name dialog opens.
			this.getActivity().findViewById(android.R.id.content)
					.requestFocus();
			DialogImageFileName saveImageDialog = _container
					.Resolve(DialogImageFileName.class);
			saveImageDialog.setStyle(DialogFragment.STYLE_NORMAL,
					android.R.style.Theme_Holo_Dialog);
			saveImageDialog.show(this.getActivity().getFragmentManager(),
					"SAVEIMAGE_DIALOG");
		} else {
			// For any method other than Manual, the image is saved at once with an empty file
			// name.
			saveImpl("");
		}
	}

	/// <summary>
	/// Always does a Save
	/// </summary>
	protected void saveImpl(String fileName) {
		// Runs the save command immediately through ExecuteNow with the given name, and does
		// nothing for other workflow types.
		if (this._workflow instanceof ITestWorkflow) {
			((ITestWorkflow) this._workflow).getSaveImage().ExecuteNow(
					fileName);
		} else if (this._workflow instanceof ICaptureWorkflow) {
			((ICaptureWorkflow) this._workflow).getSaveImage().ExecuteNow(
					fileName);
		}
	}

	/// <summary>
	/// Freeze Button to be visible from CaptureWorkflow.IsLive has True value 
	/// Executes Capture Command when click event occurs
	/// </summary>
	@Click
	void freezeButton() {
		((ICaptureWorkflow) this._workflow).getCapture().Execute();
	}

	/// <summary>
	/// Auto Center image on a fiber end-face. Executes the presenter's
	/// SetIsAutoCenterOn command with the inverted current state
	/// </summary>
	@Click
	void autocenterButton() {
		// The current state is a nullable Boolean. When it is null nothing is sent; otherwise its
		// inverse is sent, so true becomes Execute(false).
		Boolean autocenterIsChecked = this._presenter.getIsAutoCenterOn();

		if (autocenterIsChecked != null) {
			_presenter.getSetIsAutoCenterOn().Execute(
					!autocenterIsChecked);
		}
	}

	/// <summary>
	/// Autofocus to be visible from CaptureWorkflow.IsLive has True value
	/// Executes the presenter's RunAutoFocus if event is clicked
	/// </summary>
	@Click
	void autoFocusButton() {
		_presenter.getRunAutoFocus().Execute();
	}

	/// <summary>
	/// Click event of Magnify Button 
	/// </summary>
	@Click
	void magnifyButton() {

		// Toggles only while live. The cast assumes a capture workflow, since the button sits in
		// the capture panel.
		if (((ICaptureWorkflow) this._workflow).getIsLive()) {
			_presenter.getToggleMagnification().Execute();
		}
	}

	/// <summary>
	/// Click event of InspectionMagnifyButton
	/// Executes both the inspection model's ToggleMagnification 
	/// and the presenter's ToggleMagnification
	/// </summary>
	@Click
	void inspectionMagnifyButton() {

		// The model and the presenter are toggled together so both keep the same magnification.
		// Nothing happens until the test workflow is inspected and a model is synced.
		if ((((ITestWorkflow) this._workflow).getIsInspected())
				&& (_inspectionModel != null)) {
			_inspectionModel.getToggleMagnification().Execute();
			_presenter.getToggleMagnification().Execute();
		}
	}

	/// <summary>
	/// Does InspectionWorkflow.TestFiber.Execute() only if press the Test button
	/// </summary>
	@Click
	void testButton() {
		((ITestWorkflow) this._workflow).getTestFiber().Execute();
	}

	/// <summary>
	/// Savereport Button
	/// </summary>
	@Click
	void saveReportButton() {
		// User can configure Recording on this Tool
		// and this will guide open the dialog box for saving report
		if (this._archiveOptions.getMethod() == ReportingMethod.Manual) {
			// With Manual reporting, a verify dialog is shown first; otherwise the report is saved
			// straight away with an empty name.
			this.getActivity().findViewById(android.R.id.content)
					.requestFocus();
			DialogVerifyBeforeSave verifySave = _container
					.Resolve(DialogVerifyBeforeSave.class);
			verifySave.setStyle(DialogFragment.STYLE_NORMAL,
					android.R.style.Theme_Holo_Dialog);
			verifySave.show(this.getActivity().getFragmentManager(),
					"SAVEREPORT_DIALOG");
		} else {
			saveReportImpl("");
		}
	}

	/// <summary>
	/// Save Report
	/// </summary>
	protected void saveReportImpl(String fileName) {
		((ITestWorkflow) this._workflow).getSaveReport().ExecuteNow(
				fileName, _testInfoSetup.getTestInfo().getTestComments());
	}

	/// <summary>
	/// Toggles the view for ShowOverlays option
	/// </summary>
	@Click
	void overlayButton() {
		// The zone list visibility is decided from the state before the toggle. If overlays are on
		// and about to go off, the list is hidden, which matches showTestResult hiding it when
		// overlays are off. The model toggle then fires its property change, and
		// _inspectionHandler redraws the result.
		if (_inspectionModel != null) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// in portrait
				if (_inspectionModel.getShowOverlays()) {
					// hides zoneresults as overlays are turned off
					zoneResults.setVisibility(View.GONE);
				} else {
					zoneResults.setVisibility(View.VISIBLE);
				}
			}
			_inspectionModel.getToggleShowOverlays().Execute();
			// The presenter's overlay mode is toggled with the model so both stay in the same
			// state.
			_presenter.getToggleOverlayMode().Execute();
		}
	}

	/// <summary>
	/// TestInfo 
	/// </summary>
	void testInfo() {
		// Opened from the test info menu item hooked in doBindings.
		this.getActivity().findViewById(android.R.id.content).requestFocus();
		DialogTestInfo testInfoDialog = _container
				.Resolve(DialogTestInfo.class);
		testInfoDialog.setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Holo_Dialog);
		testInfoDialog.show(this.getActivity().getFragmentManager(),
				"TESTINFO_DIALOG");
	}

	@Click
	void resultsSummaryCombined() {
		// Tapping the combined summary shows or hides the zone list, whatever state it was in.
		if (zoneResults.getVisibility() == View.VISIBLE) {
			zoneResults.setVisibility(View.GONE);
		} else {
			zoneResults.setVisibility(View.VISIBLE);
		}
	}

	/// <summary>
	/// Restore image. 
	/// Shows the test result when inspected, the last captured still image
	/// when not live, or else the last live video frame with its focus values
	/// </summary>
	void restoreImage() {
		// -1 marks "no focus value" and NONE marks "no region". They stay this way for the
		// test-result and still-image branches, so the focus meters are hidden there. For example,
		// a live frame with Focus 40 and FocusHW -1 updates the focus bar and hides only the HW
		// bar.
		Bitmap bm = null;
		int focus = -1;
		int focusHW = -1;
		FocusRegion focusRegion = FocusRegion.NONE;

		// Checked in priority order: an inspected test result, then a still capture while not
		// live, then the presenter's last live frame.
		if (this._workflow instanceof ITestWorkflow
				&& ((ITestWorkflow) this._workflow).getIsInspected()) {
			this.showTestResult();
		} else if (this._workflow instanceof ICaptureWorkflow
				&& !((ICaptureWorkflow) this._workflow).getIsLive()
				&& ((ICaptureWorkflow) this._workflow)
						.getLastCapturedImage() != null) {
			FCProImage frame = ((ICaptureWorkflow) this._workflow)
					.getLastCapturedImage();
			bm = frame.Image;
		} else if (this._presenter.getLastVideoFrameData() != null) {
			VideoFrameData frame = this._presenter.getLastVideoFrameData();
			bm = VideoImage.CreateBitmap(frame.Width, frame.Height,
					frame.ImageBytes);
			focus = frame.Focus;
			focusHW = frame.FocusHW;
			focusRegion = frame.FocusType;
		}

		// The image is drawn only when a bitmap was picked; the test-result branch draws through
		// showTestResult instead.
		if (bm != null) {
			image.setImageBitmap(bm, this._presenter.getMagnification());
			image.invalidate();
		}

		if (focus != -1) {
			focusBar.setProgress(focus);
			focusBar.setRegion(focusRegion);

			if (focusHW != -1) {
				focusBarHW.setLevel(focusHW);
			} else {
				focusBarHW.setVisibility(View.GONE);
			}
		} else {
			focusBarMetrics.setVisibility(View.GONE);
		}

		// Sets a fixed border colour on every call, whichever branch ran.
		imageBorder.setBackgroundColor(Color.parseColor("#696E71"));
	}

	/// <summary>
	/// Binds the UI to the currently selected workflow
	/// </summary>
	private void doBindings() {
		// Reads the selected workflow and binds it. Nothing is bound when there is no workflow, no
		// window or no selected microscope. A licensed microscope gets live bindings for its
		// workflow type, and an unlicensed one gets a fixed, disabled layout. The request quote
		// panel is then set for either case.
		this._workflow = this._workflowManager.getSelectedWorkflow();

		if (this._workflow != null) {
			Window window = this.getWindow();

			if (null != window) {
				// The menu callback finds the test info item, hooks its click to testInfo, and
				// shows it only when the microscope is enabled for this app and the workflow is a
				// test workflow.
				window.applyToMenu(new Window.IMenuCallback() {

					@Override
					public void apply(Menu menu) {
						_testInfo = menu.findItem(R.id.testInfo);

						if (_testInfo != null) {

							_testInfo
									.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										public boolean onMenuItemClick(
												MenuItem item) {
											testInfo();
											return true;
										}
									});

							// show the test info item only for licensed test workflows
							IMicroscope microscope = _workflow
									.getMPCSelector()
									.getSelectedMicroscope();
							if (null != microscope) {
								boolean isVisible = microscope
										.getIsFCMobileEnabled();

								if (isVisible
										&& _workflow instanceof ITestWorkflow) {
									_testInfo.setVisible(true);
								} else {
									_testInfo.setVisible(false);
								}
							}
						}
					}
				});

				IMicroscope microscope = this._workflow.getMPCSelector()
						.getSelectedMicroscope();

				// With no selected microscope, even the request quote panel is left unchanged.
				if (microscope != null) {
					{ // Rule 1: check whether the selected microscope is licensed
						this._logger.Info("Microscope Status: "
								+ (microscope.getIsFCMobileEnabled() ? "ENABLED"
										: "DISABLED"));

						// initialize status bar message
						this.initializeMessageHandler();

						// Licensed path: buttons are enabled, frames are subscribed and bindings
						// are built for the workflow type.
						if (microscope.getIsFCMobileEnabled()) {
							calibrationButton.setIsEnabled(true);
							profileButton.setIsEnabled(true);

							// reset the status bar
							_statusMessageHandler.ClearMessage();

							// ----- new video frames are delivered from MicroscopePresenter 
							// when liveView is selected ---------
							this._presenter.NewVideoFrame().AddHandler(
									_videoHandler);

							// initialize message handler
							this.initializeMessageHandler();

							// Both panels contain views with the saveButton and liveButton ids.
							// The fields are taken from the panel that matches the workflow, so
							// the bindings and listeners below act on the buttons that are
							// actually visible.
							if (this._workflow instanceof ITestWorkflow) {
								this.saveButton = (ObservableButton) this.testControls
										.findViewById(R.id.saveButton);
								this.liveButton = (ObservableButton) this.testControls
										.findViewById(R.id.liveButton);
							} else if (this._workflow instanceof ICaptureWorkflow) {
								this.saveButton = (ObservableButton) this.captureControls
										.findViewById(R.id.saveButton);
								this.liveButton = (ObservableButton) this.captureControls
										.findViewById(R.id.liveButton);
							}

							// manually bind commands
							this.liveButton
									.setOnClickListener(new View.OnClickListener() {
										// Set by hand because liveButton and saveButton have no
										// @Click annotation and the fields now point at panel
										// views.
										public void onClick(View v) {
											liveButton();
										}
									});

							// manually bind commands
							this.saveButton
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											saveButton();
										}
									});

							// register for notification on the workflow
							this._workflow.PropertyChanged().AddHandler(
									_workflowHandler);

							// build binding paths
							if (this._workflow instanceof ICaptureWorkflow) {
								// Capture branch: shows the capture panel and binds autofocus,
								// auto-center, magnification, save, live, freeze and the focus
								// meters.
								this._logger
										.Info("ICaptureWorkflow Detected");
								this.captureControls.setVisibility(View.VISIBLE);
								this.testControls.setVisibility(View.GONE);

								// AutoFocus Button
								this._bindings.add(new Binding(
										this._presenter,
										"RunAutoFocus.CanExecute",
										this.autoFocusButton, "IsEnabled",
										BindingMode.OneWay, null));
								// The button is visible only if the presenter supports autofocus.
								this._bindings.add(new Binding(
										this._presenter,
										"SupportsAutoFocus",
										this.autoFocusButton, "IsVisible",
										BindingMode.OneWay, null));
								// Auto Center
								this._bindings.add(new Binding(
										this._presenter,
										"SetIsAutoCenterOn.CanExecute",
										this.autocenterButton, "IsEnabled",
										BindingMode.OneWay, null));
								// AutoCenterConverter turns IsAutoCenterOn into the toggle's
								// checked state.
								this._bindings.add(new Binding(
										this._presenter,
										"IsAutoCenterOn",
										this.autocenterButton, "IsChecked",
										BindingMode.OneWay,
										new AutoCenterConverter()));
								// Magnification
								this._bindings.add(new Binding(
										this._presenter,
										"ToggleMagnification.CanExecute",
										this.magnifyButton, "IsEnabled",
										BindingMode.OneWay, null));

								// Save Image
								this._bindings.add(new Binding(
										this._workflow,
										"SaveImage.CanExecute",
										this.saveButton, "IsEnabled",
										BindingMode.OneWay, null));

								// Live Button
								this._bindings.add(new Binding(
										this._workflow,
										"GoLive.CanExecute",
										this.liveButton, "IsEnabled",
										BindingMode.OneWay, null));
								// Freeze Button
								this._bindings.add(new Binding(
										this._workflow,
										"Capture.CanExecute",
										this.freezeButton, "IsEnabled",
										BindingMode.OneWay, null));

								// Toggle Live buttons based on IsLive and Invert
								this._bindings.add(new Binding(
										this._workflow, "IsLive",
										this.freezeButton, "IsVisible",
										BindingMode.OneWay, null));
								// The freeze and live buttons swap. With IsLive true, freeze shows
								// and live hides; with false, the reverse.
								this._bindings.add(new Binding(
										this._workflow,
										"IsLive",
										this.liveButton,
										"IsVisible",
										BindingMode.OneWay,
										new com.daldevex.fit.applications.binding.converters.InverseBooleanConverter()));
								
								// Binding for generating the focus bar metrics
								this._bindings.add(new Binding(
										this._workflow, "IsLive",
										this.focusBarMetrics, "IsVisible",
										BindingMode.OneWay, null));
								// The focus meters are bound to IsLive, so they show only while
								// live.
								this._bindings.add(new Binding(
										this._workflow, "IsLive",
										this.focusBarHW, "IsVisible",
										BindingMode.OneWay, null));

								// hooks up the magnify button
								this._bindings
										.add(new Binding(this._workflow,
												"MPCSelector.SelectedMicroscope.Magnification",
												this.magnifyButton, "IsChecked",
												BindingMode.OneWay,
												new MagnificationToBooleanConverter()));

								// enabled only while live and magnification can be toggled
								MultiBinding m = new MultiBinding(
										this.magnifyButton, "IsEnabled",
										new IMultiConverter() {
											// args follow the AddSource order: args[0] is IsLive
											// and args[1] is ToggleMagnification.CanExecute. For
											// example, (true, true) gives true, while (false,
											// true) and (true, false) give false. A non-Boolean
											// args[0] skips the first test, and then args[1] alone
											// decides.
											public Object Convert(Object[] args) {
												if (args != null) {
													if (args[0] instanceof Boolean
															&& !((Boolean) args[0])
																	.booleanValue())
														return false; // to
																		// prevent
																		// further
																		// eval

													if (args[1] instanceof Boolean
															&& ((Boolean) args[1])
																	.booleanValue())
														return true;
												}
												// Any case not caught above, including null args,
												// leaves the button disabled.
												return false;
											}
										});
								// The order of these calls fixes the indexes the converter reads.
								m.AddSource(this._workflow, "IsLive");
								m.AddSource(this._presenter,
										"ToggleMagnification.CanExecute");
								// Bind is called only after both sources are added, and the
								// MultiBinding is stored so clearBindings disposes it like the
								// others.
								m.Bind();
								this._bindings.add(m);

							}

							// Test branch: shows the test panel and binds the test, save, report,
							// results and comments controls to IsLive and IsInspected.
							if (this._workflow instanceof ITestWorkflow) {
								this._logger.Info("ITestWorkflow Detected");
								this.captureControls.setVisibility(View.GONE);
								this.testControls.setVisibility(View.VISIBLE);

								// Test Control Panel
								this._bindings.add(new Binding(
										this._workflow, "IsInspected",
										this.inspectedImageControls,
										"IsVisible", BindingMode.OneWay, null));
								// These two bindings swap the two panels. Once inspected, the
								// inspected-image controls show and the plain image controls hide.
								this._bindings.add(new Binding(
										this._workflow,
										"IsInspected",
										this.imageControls,
										"IsVisible",
										BindingMode.OneWay,
										new com.daldevex.fit.applications.binding.converters.InverseBooleanConverter()));
								this._bindings.add(new Binding(
										this._workflow,
										"TestFiber.CanExecute",
										this.testButton, "IsEnabled",
										BindingMode.OneWay, null));
								// The test button is visible only while the workflow is live.
								this._bindings
										.add(new Binding(
												this._workflow,
												"IsLive",
												this.testButton,
												"IsVisible",
												BindingMode.OneWay,
												null));
								// Before inspection, the image save button shows; after
								// inspection, the report button shows instead.
								this._bindings.add(new Binding(
										this._workflow,
										"IsInspected",
										this.saveButton,
										"IsVisible",
										BindingMode.OneWay,
										new InverseBooleanConverter()));
								this._bindings.add(new Binding(
										this._workflow,
										"IsInspected",
										this.saveReportButton,
										"IsVisible",
										BindingMode.OneWay,
										null));
								this._bindings.add(new Binding(
										this._workflow,
										"IsInspected",
										this.resultsSummary,
										"IsVisible",
										BindingMode.OneWay,
										null));
								this._bindings.add(new Binding(
										this._workflow,
										"IsInspected",
										this.enterCommentsBox,
										"IsVisible",
										BindingMode.OneWay,
										null));

								// the comments background is optional in the layout
								if (enterCommentsBackground != null) {
									// When the comments field has focus, its background turns
									// opaque white and the box uses the panel drawable. When it
									// loses focus, the other colour and the transparent panel
									// drawable are used.
									this.enterCommentsField
											.setOnFocusChangeListener(new View.OnFocusChangeListener() {
												public void onFocusChange(
														View field, boolean hasFocus) {
													if (field == enterCommentsField
															&& hasFocus) {
														enterCommentsBackground
																.setBackgroundColor(Color
																		.parseColor("#FFFFFF"));
														enterCommentsBox
																.setBackgroundResource(R.drawable.panel);
													} else {
														enterCommentsBackground
																.setBackgroundColor(Color
																		.parseColor("#40FFFFFF"));
														enterCommentsBox
																.setBackgroundResource(R.drawable.panel_transparent);
													}
												}
											});

									this.enterCommentsField
											.setOnEditorActionListener(new TextView.OnEditorActionListener() {
												public boolean onEditorAction(
														TextView v, int actionId,
														KeyEvent event) {
													// Done only clears focus, which makes the focus
													// listener restore the unfocused look. Returning
													// false leaves the editor's default handling of the
													// action in place.
													if (actionId == EditorInfo.IME_ACTION_DONE) {
														// all done with edit,
														// clear focus
														enterCommentsField
																.clearFocus();
													}

													return false;
												}
											});

									// initialize the screen if the comments are
									// currently focused
									if (this.enterCommentsField.hasFocus()) {
										// The focus listener fires only on changes, so a field
										// that already has focus is given the focused look here.
										this.enterCommentsBackground
												.setBackgroundColor(Color
														.parseColor("#FFFFFF"));
										this.enterCommentsBox
												.setBackgroundResource(R.drawable.panel);
									}
								}

								// show the placeholder only while not inspected
								if (resultsPlaceholder != null) {
									// The placeholder is the inverse of the results summary: shown
									// until inspected, then hidden.
									this._bindings
											.add(new Binding(
													this._workflow,
													"IsInspected",
													resultsPlaceholder,
													"IsVisible",
													BindingMode.OneWay,
													new com.daldevex.fit.applications.binding.converters.InverseBooleanConverter()));
								}
								this._bindings
										.add(new Binding(
												this._workflow,
												"IsInspected",
												this.enterCommentsField,
												"IsVisible",
												BindingMode.OneWay,
												null));
								// where we hookup the comments
								this._bindings.add(new Binding(
										this._testInfoSetup,
										"TestInfo.TestComments",
										this.enterCommentsField, "TextString",
										null));

								// The report button is enabled only while the workflow's
								// SaveReport command can execute.
								this._bindings.add(new Binding(
										this._workflow,
										"SaveReport.CanExecute",
										this.saveReportButton, "IsEnabled",
										BindingMode.OneWay, null));

								// The workflow handler is registered above for both workflow
								// types. The inspection model is synced after the handler is
								// registered.
								this.syncWithInspectionModel(((ITestWorkflow) this._workflow)
										.getInspectionDocumentModel());
								
								// If the workflow is already inspected, no IsInspected change will
								// arrive, so the result is drawn now.
								if (((ITestWorkflow) this._workflow)
										.getIsInspected()) {
									this.showTestResult();
								}
							}

							// Now, start your engines...
							this._workflow.setIsActive(true);

							// restore the last image
							this.restoreImage();
						} else { // our microscope is not licensed; disable our
									// buttons
							this.saveButton = (ObservableButton) this.testControls
									.findViewById(R.id.saveButton);
							// Unlicensed path: the test panel's buttons are used and every control
							// is set by hand, because no bindings or frame handler are added.
							this.liveButton = (ObservableButton) this.testControls
									.findViewById(R.id.liveButton);

							// disable capture control panel bindings
							this.focusBarMetrics.setIsVisible(false);
							this.focusBarHW.setVisibility(View.GONE);
							this.magnifyButton.setIsVisible(false);

							// Auto-center stays visible but is disabled further down, unlike
							// magnify and autofocus, which are hidden.
							this.autocenterButton.setIsVisible(true);
							this.autoFocusButton.setIsVisible(false);

							// disable inspection workflow buttons
							this.captureControls.setVisibility(View.GONE);
							this.testControls.setVisibility(View.VISIBLE);

							this.inspectedImageControls.setIsVisible(false);
							this.imageControls.setIsVisible(true);
							this.testButton.setIsVisible(true);
							this.saveButton.setIsVisible(true);
							this.saveReportButton.setIsVisible(false);
							this.resultsSummary.setIsVisible(false);
							this.enterCommentsBox.setIsVisible(false);

							// null pointer check
							if (this.enterCommentsBackground != null) {
								this.enterCommentsBackground.setIsVisible(false);
							}
							if (this.resultsPlaceholder != null) {
								this.resultsPlaceholder.setIsVisible(true);
							}

							this.enterCommentsField.setIsVisible(false);

							// disable the "Test" and "Save" buttons
							this.testButton.setIsEnabled(false);
							this.saveButton.setIsEnabled(false);

							this.magnifyButton.setIsEnabled(false);
							this.autocenterButton.setIsEnabled(false);
							this.autoFocusButton.setIsEnabled(false);
							this.calibrationButton.setIsEnabled(false);
							this.profileButton.setIsEnabled(false);

							// tell the user the microscope is not licensed
							this._statusMessageHandler
									.PostMessage(RStringResolver
											.getLocalized("Not licensed for FiberChekMOBILE"));
						}

						// display the quote request panel if necessary
						this.requestQuote.setIsVisible(!microscope
								.getIsFCMobileEnabled());

						// The panel is visible only for an unlicensed microscope, and in that case
						// it shows the microscope's short name and label.
						if (this.requestQuote.getIsVisible()) {
							TextView device = (TextView) this.requestQuote
									.findViewById(R.id.request_quote_device);
							device.setText("Device: "
									+ microscope.getShortName());

							TextView label = (TextView) this.requestQuote
									.findViewById(R.id.request_quote_label);
							label.setText("Serial Number: "
									+ microscope.getLabel());
						}

					}

				}
			}
		}
	}

	/**
	 * Sizes the image area to keep a 4:3 ratio in either orientation and gives the leftover space
	 * to the top and bottom bars. The image and its border get the same size.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_inspection, container,
				false);
		
		// These locals have the same names as the injected fields and are used only to size the
		// layout.
		RelativeLayout imageBorder = (RelativeLayout) view.findViewById(R.id.imageBorder);
		ImageDisplay image = (ImageDisplay) view.findViewById(R.id.image);
		LinearLayout messageBar = (LinearLayout) view.findViewById(R.id.messageBar);
		TextView message = (TextView) view.findViewById(R.id.message);
		
		int screenHeight = this.getResources().getDisplayMetrics().heightPixels;
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		int statusBarHeight = FCWindowManager.getStatusBarHeight(getActivity());
		int actionBarHeight = FCWindowManager.getActionBarHeight(getActivity());
		// In portrait, each of the two bars is given twice the action bar height.
		int menuBarHeight = actionBarHeight*2;
		int imageBorderHeight, imageBorderWidth;

		// We grab the layout params for the three xml elements we will scale to maximize image size
		LinearLayout topBar = (LinearLayout) view.findViewById(R.id.topBar);
		LinearLayout bottomBar = (LinearLayout)view.findViewById(R.id.bottomBar);
		ViewGroup.LayoutParams param_topBar = topBar.getLayoutParams();
		ViewGroup.LayoutParams param_bottomBar = bottomBar.getLayoutParams();
		ViewGroup.LayoutParams param_imageBorder = imageBorder.getLayoutParams();

		// Dynamic change height & width of all elements to fit the screen in either orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// LANDSCAPE MODE
			imageBorderHeight = screenHeight -statusBarHeight - actionBarHeight;
			// In landscape, the height is the screen height minus the status and action bars, and
			// the width is 4/3 of it. For example, 1280x800 with bars of 50 and 100 gives a height
			// of 650, a width of 866 (2600/3 in integer maths) and (1280-866)/2 = 207 for each
			// side bar.
			imageBorderWidth=imageBorderHeight * 4/3;
			param_bottomBar.width = param_topBar.width = (screenWidth - imageBorderWidth) / 2;
		} else {
			// PORTRAIT MODE
			imageBorderHeight = screenWidth * 3/ 4;
			// In portrait, the image fills the width at 3:4, so an 800-pixel width gives a height
			// of 600.
			imageBorderWidth = screenWidth;
			
			// now alter the params of the top & bottom bars
			param_bottomBar.height = param_topBar.height = menuBarHeight;
		}

		// Lastly, set the layout parameters for the image border (that includes the image)
		param_imageBorder.height = imageBorderHeight;
		param_imageBorder.width = imageBorderWidth;
		// The border is sized first, and the image inside it gets the same dimensions just below.
		imageBorder.setLayoutParams(param_imageBorder);

		// And now our image Height & Width too
		ViewGroup.LayoutParams param_image = image.getLayoutParams();
		param_image.height = imageBorderHeight;
		param_image.width = imageBorderWidth;
		image.setLayoutParams(param_image);

		// finally, set the new params top and bottom bars
		bottomBar.setLayoutParams(param_bottomBar);
		topBar.setLayoutParams(param_topBar);

		// The bars get their new parameters last, after the image size has been fixed.
		return view;
	}
}
