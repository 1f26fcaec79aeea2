package com.daldevex.fit.fcmobile.application.workflow;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.applications.events.ICATEvent;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.fcmobile.graphix.FCProImage;

/**
 * The ICaptureWorkflow interface.
 */
public interface ICaptureWorkflow extends INotifyPropertyChanged, IInspectionWorkflow
{

  /**
   * Narrower than Capture and SaveImage: usable only between the start and the finish of an
   * inspection. Bound UI must expect it to be unavailable at other times.
   */
  @SuppressWarnings("unused")
  /*
   * ** GoLive **
   * Synopsis: Go Live.
   * Occurs when Go Live button is pressed after an image has been captured but the inspection has not been completed yet.
   * Available States: After inspection start and before inspection finishes
   */
  ICATCommand getGoLive();

  /**
   * Stays available after the workflow is frozen, so a frozen state does not block new captures.
   */
  @SuppressWarnings("unused")
  /*
   * ** Capture **
   * Synopsis: Capture image.
   * Occurs when Capture button is pressed.  
   * Available States: While workflow is alive, regardless of whether it was frozen before.
   */
  ICATCommand getCapture();

  /**
   * Typed command taking one String parameter, unlike GoLive and Capture.
   */
  @SuppressWarnings("unused")
  /*
   * ** SaveImage **
   * Synopsis: Save Image.
   * Occurs when camera capture is pressed.
   * Available States: While workflow is alive, regardless of whether it was frozen before.
   */
  ICATCommandT<String> getSaveImage();

  /**
   * Gets an event that occurs when Go Live occurs after it was started going live.
 */
public ICATEvent getGoLiveEvent();

/**
 * Gets a value indicating whether this instance is live.
 */
public boolean getIsLive();

  /**
   * Get the last image captured during the inspection.
   */
  public FCProImage getLastCapturedImage();
}
