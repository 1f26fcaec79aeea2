package com.daldevex.fit.fcmobile.application.inspection;

import com.daldevex.fit.fcmobile.graphix.FCProDocumentVisuals;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;

/**
 * Notifications an inspection workflow receives during one inspection transaction: when it starts,
 * when capture ends and when it completes.
 */
public interface IInspectionCallbacks
{
    /**
     * This function is called on an inspection workflow when an inspection
     * transaction has started. UI that should only be enabled until an
     * inspection has either been completed or failed can use this function to
     * disable themselves.
     */
    void InspectionStarted();

    /**
     * This function is called on an inspection workflow when an inspection
     * transaction has completed. The inspection is considered complete when the
     * microscope has declared that it is safe to move the fiber out. This is declared by the microscope
     * when auto focus, fiber detection, grade checking, and scratch detection (if enabled)
     * have all completed, but the Manual/User controls are still locked. UI that disabled itself while an
     * inspection was in process can use this function to re-enable itself.
     * Any exceptions encountered by this step will be present on the result object
     * that is passed into this function, not this function itself.
     * @param doc The ProDocument that can be used to view the inspection result captured images.
     * @param result The inspection result object. Status of the inspection can be gleaned from exceptions
     * stored or a complete success.
     */
    void InspectionCompleted(FCProDocumentVisuals doc, CombinedInspectionResult result);


    /**
     * Called when image capture ends. Unlike InspectionCompleted, it carries no document and no
     * result.
     */
    void InspectionCaptureCompleted();
}
