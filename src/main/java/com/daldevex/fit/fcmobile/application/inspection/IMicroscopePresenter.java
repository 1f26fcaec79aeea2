package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.applications.commands.ICATCommand;
import com.daldevex.fit.applications.commands.ICATCommandT;
import com.daldevex.fit.dotnet.IActionTEvent;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.VideoFrameData;
import com.daldevex.fit.smartclassfiber.OverlayMode;

/**
 * Using a microscopes image data to inform its view, presents the data for rendering by the ui
 * Has other relevant configurable information 
 */
public interface IMicroscopePresenter
{
    /**
     * Returns the last captured video frame data, or null if none has been captured.
     */
    VideoFrameData getLastVideoFrameData();
   
    /**
     * Gets a value indicating whether this presenter is actively receiving video frames
     * @return true if receiving video frames
     * false if not
     */
    boolean getIsLiveVideo();
    
    /**
     * Fires when a new video frame is captured. The method associated with this event will receive the captured
     * data as its parameter.
     */
    IActionTEvent<VideoFrameData> NewVideoFrame();
    
    /**
     * Gets the current overlay mode for the microscope.
     */
    OverlayMode getOverlayMode();
    
    /**
     * Returns a command that can set the overlay mode to the specified value
     */
    ICATCommandT<OverlayMode> getSetOverlayMode();
    
    /**
     * Gets if auto center overlay mode is on.
     */
    Boolean getIsAutoCenterOn();
    
    /**
     * Returns a command that can enable or disable auto center overlay mode
     */
    ICATCommandT<Boolean> getSetIsAutoCenterOn();
    
    /**
     * Gets current magnification mode.
     */
    MagnificationType getMagnification();
    /**
     * Whether the microscope offers auto focus. It is returned as a boxed Boolean, like
     * getIsAutoCenterOn.
     */
    Boolean getSupportsAutoFocus();
    /**
     * Command with no parameter that starts auto focus.
     */
    ICATCommand getRunAutoFocus();
    
    /**
     * Sets the magnification passed in. The toggle below switches it without a parameter, and
     * getMagnification reports the result.
     */
    ICATCommandT<MagnificationType> getSetMagnification();
    ICATCommand getToggleMagnification();
    
    /**
     * Returns a command that can be used to toggle being in the Grade Mode == "NA"
     */
    ICATCommand getToggleOverlayMode();
    
}
