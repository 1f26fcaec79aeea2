/*
 * Holds the profile, raw result, evaluation and image for one magnification. buildCIR fills one
 * instance for low and one for high magnification, and both share a single evaluation.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;

import java.io.Serializable;

public class SingleInspectionResult implements Serializable
{
    public InspectionProfile Profile;
    public RawInspectionResult RawResult;
    public EvaluationResult Evaluation;
    public FCProImage Image;
	private static final long serialVersionUID = -2566654799926270378L;
}
