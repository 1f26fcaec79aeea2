/*
 * Serializable record of one combined inspection, held in public mutable fields: the overall
 * evaluation, low- and high-magnification results, fiber name, comments, a UTC timestamp, an error
 * code, linked OPMRecord readings and a property bag of extra values.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.PropertyBag;
import com.daldevex.fit.usbpowermeter.OPMRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CombinedInspectionResult implements Serializable
{
	private static final long serialVersionUID = 4659086576845343053L;
	
	public EvaluationResult CombinedEvaluation;
	public SingleInspectionResult LowMagResult;
	public SingleInspectionResult HighMagResult;
	public String FiberName;
	public String Comments;
	public long TimeStampUTC;
	public final List<OPMRecord> LinkedOPMReadings = new ArrayList<OPMRecord>();	
	public ErrorCode ErrorCode;
	public IPropertyBag AuxInfoPersistent = new PropertyBag();

	public CombinedInspectionResult()
	{
	}
}
