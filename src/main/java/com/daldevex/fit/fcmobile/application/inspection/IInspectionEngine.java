package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;

/**
 * The inspection engine controls one of the FCM Pro's critical pieces of
 * functionality. Within the Inspection Pseudostate this state has a facility( a
 * plane of operation) which is key to the FCM Pro. Important note: Errors will
 * be reported into the progress callback of the Inspection Result object being
 * processed.
 */
public interface IInspectionEngine
{
    /**
     * Will perform an inspection operation. Note that this interacts with UI
     * operations inside the inspection pseudostate, and therefore must only be
     * called from the inspectionpseudostate.
     * 
     * @param target
     *            The microscope to perform the inspection with.
     * @param profile
     *            The profile to base the inspection on.
     * @param overrideDistal
     *            True to override the distal connector, False otherwise.
     * @param report
     *            The current reporting settings.
     * @param ip5000i
     *            The current IP5000i device.
     */
    CombinedInspectionResult Execute(
            IMicroscope target,
            InspectionProfile profile,
            boolean overrideDistal,
            IReporting report,
            IP5000i ip5000i);

    /**
     * Event raised when image capture ends. Its handler gets no result. The outcome and errors of
     * the inspection are on the CombinedInspectionResult that Execute returns.
     */
    IEventHandlerEvent CaptureCompleted();
}
