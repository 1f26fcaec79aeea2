/*
 * Runs one fiber inspection on the device host behind an SCF microscope and turns what the device
 * sends back into a CombinedInspectionResult. Execute attaches the engine's handlers to the
 * device, clears the shared capture state, starts the test, then polls the device with
 * TEST_COMPLETED echoes. While it polls, the handlers fill that state with two still images, a
 * feature map and the inspection XML. When polling ends, buildCIR builds the result only if the
 * device reported no error and all four pieces arrived; otherwise only an error code is returned.
 * getTestCIR runs the same building step on files read from the downloads folder.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventArgsT;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.ManualResetEvent;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.IApplicationStatus;
import com.daldevex.fit.fcmobile.application.IStatusMessageHandler;
import com.daldevex.fit.fcmobile.application.inspection.IInspectionEngine;
import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.DolphinDeviceHost;
import com.daldevex.fit.smartclassfiber.ImportedImagePackage;
import com.daldevex.fit.smartclassfiber.VideoImage;
import com.daldevex.fit.smartclassfiber.VideoImageEventArgs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public class SCFInspectionEngine implements IInspectionEngine
{
	private final static ILogger Logger = FCMLog.getLogger(SCFInspectionEngine.class);
	
	/**
	 * The device whose events the handlers below are attached to; it changes only through
	 * setCurDolphin.
	 */
	private DolphinDeviceHost _curDolphin;
	/**
	 * Raised by onNewStillImage when the second still image of a test arrives, and exposed through
	 * CaptureCompleted.
	 */
	private EventHandlerDelegate _captureCompletedEvent = new EventHandlerDelegate();
	/**
	 * Inspection XML for the current test: null until onInspectionResult stores it, and reset to
	 * null by Execute before each test.
	 */
	private String _inspectionXml;
	/**
	 * Feature map for the current test: null until onFeatureMap stores it, and reset to null by
	 * Execute before each test.
	 */
	private VideoImage _deviceFeatureMap;
	
	/**
	 * Each handler is kept in a field so that the instance given to AddHandler can later be given
	 * to RemoveHandler in setCurDolphin. Each handler only forwards the event value to the
	 * matching on... method.
	 */
	private IEventHandlerT<EventArgsT<Character>> _testStartedHandler = new IEventHandlerT<EventArgsT<Character>>()
	{
		public void Invoke(Object sender, EventArgsT<Character> e)
		{
			SCFInspectionEngine.this.onTestStarted(e.getValue());
		}
	};
	
	private IEventHandlerT<EventArgsT<Character>> _captureStartedHandler =  new IEventHandlerT<EventArgsT<Character>>(){
		@Override
		public void Invoke(Object sender, EventArgsT<Character> e)
		{
			SCFInspectionEngine.this.onCaptureStarted(e.getValue());
		}
	};
	
	private IEventHandlerT<EventArgsT<ImportedImagePackage>> _testFinishedHandler = new IEventHandlerT<EventArgsT<ImportedImagePackage>>(){
		@Override
		public void Invoke(Object sender, EventArgsT<ImportedImagePackage> e)
		{
			SCFInspectionEngine.this.onTestFinished(e.getValue());
		}
	};
	
	private IEventHandlerT<VideoImageEventArgs> _stillImageHandler = new IEventHandlerT<VideoImageEventArgs>(){
		@Override
		public void Invoke(Object sender, VideoImageEventArgs e)
		{
			SCFInspectionEngine.this.onNewStillImage(e.getImage());
		}
	};
	
	private IEventHandlerT<VideoImageEventArgs> _featureMapHandler = new IEventHandlerT<VideoImageEventArgs>(){
		@Override
		public void Invoke(Object sender, VideoImageEventArgs e)
		{
			SCFInspectionEngine.this.onFeatureMap(e.getImage());
		}
	};
	
	private IEventHandlerT<EventArgsT<String>> _inspectionResultHandler = new IEventHandlerT<EventArgsT<String>>(){
		@Override
		public void Invoke(Object sender, EventArgsT<String> e)
		{
			SCFInspectionEngine.this.onInspectionResult(e.getValue());
		}
	};
	
	
	private IApplicationStatus _status;
	/**
	 * Still images received during the current test; Execute builds a result only when exactly two
	 * are present.
	 */
	private List<VideoImage> _stillImages;
	/**
	 * Reset by Execute before each test and set by onNewStillImage once the second image arrives.
	 */
	private EventWaitHandle _stillImageWait;
	private IStatusMessageHandler _statusMsgHandler;
	
	public SCFInspectionEngine(IApplicationStatus status, IStatusMessageHandler statusMsgHandler)
	{
		_status = status;
		_statusMsgHandler = statusMsgHandler;
		_stillImages = new ArrayList<VideoImage>();
		// The wait handle starts unsignaled and the image list starts empty.
		_stillImageWait = new ManualResetEvent(false);
	}

	/**
	 * Returns the delegate that onNewStillImage raises once both still images of a test have
	 * arrived.
	 */
	@Override
	public IEventHandlerEvent CaptureCompleted(){ return _captureCompletedEvent; }

	/**
	 * A null microscope or profile throws IllegalArgumentException. A microscope that is not an
	 * SCFMicroscope gets a warning and a null return instead of a result, so callers must handle
	 * null. Otherwise its device host goes to the private overload.
	 */
	@Override
	public CombinedInspectionResult Execute(IMicroscope microscope, InspectionProfile profile, boolean findDefectsOutsideZones, IReporting archivingOptions, IP5000i settings)
	{
		if (microscope == null)
			throw new IllegalArgumentException("microscope cannot be null");
		if (profile == null)
			throw new IllegalArgumentException("profile cannot be null");
		
		SCFMicroscope scfMic = Utils.as(microscope, SCFMicroscope.class);
		
		if (scfMic == null)
		{
			Logger.Warn("The given micrscope is not an instance of SCFMicroscope.class");
			return null;
		}
		else
		{
			DolphinDeviceHost dolphin = scfMic.getDeviceHost();
					
			return Execute(dolphin, profile, findDefectsOutsideZones, archivingOptions, settings, microscope);
		}
	}
	
	/**
	 * The ErrorCode is Inspection_DevDisconnected when the device is or becomes disconnected, and
	 * the device's own code when it reports an error. Otherwise a full result is built.
	 * TimeStampUTC and TestTimeMS are set only after the echo loop ends.
	 */
	private CombinedInspectionResult Execute(DolphinDeviceHost dolphin, InspectionProfile profile, boolean findDefectsOutsideZones, IReporting archivingOptions, IP5000i settings, IMicroscope microscope)
	{		
		CombinedInspectionResult cir = new CombinedInspectionResult();
		
		long startTest = System.nanoTime();
		// Attaching the handlers before the test starts lets them receive every message from this
		// test.
		setCurDolphin(dolphin);
	
		dolphin.setProfile(profile);
		if (!dolphin.getIsConnected())
			cir.ErrorCode = ErrorCode.Inspection_DevDisconnected;
		else
		{			
			// Searching outside the zones uses a fixed 1000.0. Otherwise the largest zone outer
			// diameter is used: zones of 25 and 120 give 120, and a profile with no zones gives
			// 0.0.
			if (findDefectsOutsideZones)
				dolphin.setMinAnalysisDiameter(1000.0);
			else
			{
				double maxDiam = 0.0;

				for (int i = 0; i < profile.InspectionCriteria.Zones.size(); i++)
					maxDiam = Math.max(maxDiam, profile.InspectionCriteria.Zones.get(i).OuterDiameter);

				dolphin.setMinAnalysisDiameter(maxDiam);
			}

			// Clearing the shared state first stops images, a feature map or XML from an earlier
			// test being taken as this test's data.
			_stillImageWait.Reset();
			_stillImages.clear();
			_deviceFeatureMap = null;
			_inspectionXml = null;

			if (dolphin.getIsConnected())
			{
				dolphin.Echo("TEST_STARTED", 1000);
				dolphin.TestFiber();
				
				// wait for TEST_COMPLETED echo from dolphin
				int wait = 10;
				
				// Each pass sends one TEST_COMPLETED echo with a 5000 timeout. A true echo sets
				// wait to 0; the decrement makes it -1, so the next pass enters the result branch.
				// If every echo returns false, wait falls 10, 9, … 0, and the branch is reached on
				// the eleventh pass after ten echoes. If the device disconnects first, the loop
				// exits and the result reports Inspection_DevDisconnected.
				do
				{
					if (wait <= 0)
					{
						cir.TimeStampUTC = System.currentTimeMillis();
						// The device's own error code decides failure before the collected images
						// and XML are checked.
						cir.ErrorCode = ErrorCode.fromInteger(dolphin.getTestErrorCode());
						long endTest = System.nanoTime();
						// The nanoTime difference divided by 1,000,000 gives milliseconds;
						// 2,500,000,000 ns gives 2500 ms.
						long elapsedTestMS = (endTest-startTest) / 1000000;
						cir.AuxInfoPersistent.Set("TestTimeMS", elapsedTestMS);
						
						if(cir.ErrorCode != ErrorCode.None)
						{
							Logger.Warn("Inspection failed with error code " + cir.ErrorCode);
							_statusMsgHandler.PostMessage(cir.ErrorCode.toLocalizedString());
							return cir;
						}

						// Exactly two images are required. A third image makes the size 3, and the
						// test is then reported as a communication failure.
						if ((_stillImages.size() == 2) && (_deviceFeatureMap != null) && (_inspectionXml != null))
						{
							VideoImage hi = _stillImages.get(0);
							VideoImage low = _stillImages.get(1);

							// The image with the smaller NMPerPixel is treated as high
							// magnification, whatever order they arrived in. For example, values
							// of 0.5 and 2.0 give hi = 0.5 and low = 2.0.
							if (hi.NMPerPixel > low.NMPerPixel)
							{
								VideoImage newHi = low;
								low = hi;
								hi = newHi;
							}

							buildCIR(cir, profile, low, hi, _deviceFeatureMap, _inspectionXml);

							long endCIR = System.nanoTime();
							long totalTimeMS = (endCIR - startTest) / 1000000;
							// Overwrites the earlier TestTimeMS so the stored time also covers
							// building the result.
							cir.AuxInfoPersistent.Set("TestTimeMS", totalTimeMS);
							return cir;
						}
						else
						{
							// Logs which pieces are missing before reporting the failure as a
							// device disconnect.
							Logger.Debug("_stillImages.size() = " + _stillImages.size());
							if(_deviceFeatureMap == null)
								Logger.Debug("_deviceFeatureMap == null");
							if(_inspectionXml == null)
								Logger.Debug("_inspectionXml == null");
							Logger.Warn("Inspection failed due to USB communication error");
							cir.ErrorCode = ErrorCode.Inspection_DevDisconnected;
							_statusMsgHandler.PostMessage(cir.ErrorCode.toLocalizedString());
							return cir;
						}
					}

					if (dolphin.Echo("TEST_COMPLETED", 5000))
					{
						wait = 0;
					}
					
					wait--;
				}
				while (dolphin.getIsConnected());

				cir.ErrorCode = ErrorCode.Inspection_DevDisconnected;
				return cir;
			}
			else
			{
				cir.ErrorCode = ErrorCode.Inspection_DevDisconnected;
			}			
		}
		return cir;
	}
	
	/**
	 * Moves all six handlers from the previous device to the new one, but only when the device
	 * actually changes. This keeps repeated runs on the same device from adding the handlers
	 * twice. Passing null only detaches them from the previous device.
	 */
	private void setCurDolphin(DolphinDeviceHost dolphin)
	{
		if (_curDolphin != dolphin)
		{
			if (_curDolphin != null)
			{
				_curDolphin.TestStartedMsgReceived().RemoveHandler(_testStartedHandler);
				_curDolphin.CaptureStartedMsgReceived().RemoveHandler(_captureStartedHandler);
				_curDolphin.TestFinishedMsgReceived().RemoveHandler(_testFinishedHandler);
				_curDolphin.NewStillImage().RemoveHandler(_stillImageHandler);
				_curDolphin.FeatureMapReceived().RemoveHandler(_featureMapHandler);
				_curDolphin.InspectionResultReceived().RemoveHandler(_inspectionResultHandler);
			}

			_curDolphin = dolphin;

			if (_curDolphin != null)
			{
				_curDolphin.TestStartedMsgReceived().AddHandler(_testStartedHandler);
				_curDolphin.CaptureStartedMsgReceived().AddHandler(_captureStartedHandler);
				_curDolphin.TestFinishedMsgReceived().AddHandler(_testFinishedHandler);
				_curDolphin.NewStillImage().AddHandler(_stillImageHandler);
				_curDolphin.FeatureMapReceived().AddHandler(_featureMapHandler);
				_curDolphin.InspectionResultReceived().AddHandler(_inspectionResultHandler);
			}
		}
	}

	
	private void onTestStarted(Character value)
	{
		Logger.Debug("SCFInspectionEngine.onTestStarted: value = " + value);
		
		_status.setStatus(RStringResolver.getLocalized("onTestStarted: Running Inspection..."));
	}
	
	private void onCaptureStarted(Character value)
	{
		Logger.Debug("SCFInspectionEngine.onCaptureStarted: value = " + value);
		
		_status.setStatus(RStringResolver.getLocalized("onCaptureStarted: Display a new message..."));
	}
	
	private void onTestFinished(ImportedImagePackage importedImagePackage)
	{
		Logger.Debug("SCFInspectionEngine.onTestFinished:");
	
		// The device's test-finished message ends the busy state on the application status.
		_status.popIsBusy();
	}

	/**
	 * Adds each image. On the second one it signals the wait handle, raises CaptureCompleted and
	 * posts the analysis status. Any later images are still added to the list but trigger nothing.
	 */
	private void onNewStillImage(VideoImage image)
	{
		Logger.Debug("SCFInspectionEngine.onNewStillImage:");
		_stillImages.add(image);

		if (_stillImages.size() == 2)
		{
			_stillImageWait.Set();
			_captureCompletedEvent.Invoke(this, EventArgs.Empty);
			Logger.Debug("2 images successfully captured");
			_status.setStatus(RStringResolver.getLocalized("Image Capture Finished. Running Analysis..."));
		}
	}

	/**
	 * Kept until the next feature map arrives. Execute clears it before each test.
	 */
	private void onFeatureMap(VideoImage featureMap)
	{
		_deviceFeatureMap = featureMap;
		Logger.Debug("FeatureMap received");
	}

	/**
	 * Kept until the next result arrives. Execute clears it before each test.
	 */
	private void onInspectionResult(String inspectionXml)
	{
		_inspectionXml = inspectionXml;
		Logger.Debug("Inspection xml received");
	}

	/// <summary>
	/// Debug Function to quickly produce a test CIR from
	/// a set of prerecorded files
	/// </summary>
	public static CombinedInspectionResult getTestCIR(InspectionProfile profile)
	{
		// Reads two images, a feature map and the XML from fixed file names in the downloads
		// folder. image1 is taken as low and image2 as high until the swap below.
		String path = new File(Folders.Downloads, "image1.bin").getAbsolutePath();
		VideoImage low = VideoImage.ReadFromFile(path);
		VideoImage high = VideoImage.ReadFromFile(new File(Folders.Downloads, "image2.bin").getAbsolutePath());
		VideoImage featureMap = VideoImage.ReadFromFile(new File(Folders.Downloads, "featureMap.bin").getAbsolutePath());
		String xml = Utils.readStringFromFile(new File(Folders.Downloads, "inspectionXml.xml").getAbsolutePath());
		CombinedInspectionResult cir = new CombinedInspectionResult();
		// ErrorCode is set to None before building, so only an XML parse failure in buildCIR
		// changes it.
		cir.ErrorCode = ErrorCode.None;
		
		// The image with the larger NMPerPixel becomes low magnification, the same rule Execute
		// applies.
		if (high.NMPerPixel > low.NMPerPixel)
		{
			VideoImage newHi = low;
			low = high;
			high = newHi;
		}

		buildCIR(cir, profile, low, high, featureMap, xml);
		
	    return cir;
	}

    /**
     * Fills both magnification results from the two images and one parsed XML document. Both
     * results share the same profile. They also share one EvaluationResult instance, which is the
     * combined evaluation too, so a change to it shows in all three. If parsing fails, the two
     * results keep their images but get no raw result or evaluation.
     */
    private static void buildCIR(CombinedInspectionResult cir, InspectionProfile profile, VideoImage low, VideoImage high, VideoImage featureMap, String inspectionXml)
    {
        cir.LowMagResult = new SingleInspectionResult();
        cir.LowMagResult.Profile = profile;
        cir.LowMagResult.Image = new FCProImage(low, MagnificationType.Low);
        cir.HighMagResult = new SingleInspectionResult();
        cir.HighMagResult.Profile = profile;
        cir.HighMagResult.Image = new FCProImage(high, MagnificationType.High);
        
        XMLConfiguration document = new XMLConfiguration();
        try
		{
			// A parse failure is logged and reported through ErrorCode, and no results are built.
			document.load(new ByteArrayInputStream(Utils.getBytes(inspectionXml)));
		}
        catch (ConfigurationException e)
		{
			Logger.Warn("Apache Configuration Exception!", e);
			cir.ErrorCode = ErrorCode.Inspection_DevDisconnected;
			return;
		}

        cir.LowMagResult.RawResult = new RawInspectionResult(document, MagnificationType.Low, featureMap);
        
        // Only one feature map comes from the device; the high magnification map is derived from
        // it and the low image.
        VideoImage highMagFeatureMap = RawInspectionResult.GetHighMagFeatureMap(cir.LowMagResult.Image, featureMap);

        cir.HighMagResult.RawResult = new RawInspectionResult(document, MagnificationType.High, highMagFeatureMap);
        // The low magnification features are appended to the ones the high result parsed, so the
        // high list holds both sets.
        cir.HighMagResult.RawResult.Features.addAll(cir.LowMagResult.RawResult.Features);

        EvaluationResult evalResult = new EvaluationResult(document);

        cir.LowMagResult.Evaluation = evalResult;
        cir.HighMagResult.Evaluation = evalResult;
        cir.CombinedEvaluation = evalResult;

        // The low overlay must be built first, because the high overlay's bitmap is then replaced
        // by one derived from both results and from the low overlay's bitmap.
        cir.LowMagResult.Image.Overlay = FCProImage.createGraphicOverlay(cir.LowMagResult, null);
        cir.HighMagResult.Image.Overlay = FCProImage.createGraphicOverlay(cir.HighMagResult, null);
        cir.HighMagResult.Image.Overlay.Bitmap = FCProImage.GetHighMagBitmapOverlay(cir.HighMagResult, cir.LowMagResult, cir.LowMagResult.Image.Overlay.Bitmap);
    }
}
