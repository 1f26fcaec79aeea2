/*
 * Overall inspection verdict: a flag covering all checks, per-zone results, and separate core
 * saturation and epoxy ring gap checks.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class EvaluationResult implements Serializable
{
	private static final long serialVersionUID = -3028597313179692976L;
	
	public boolean PassesAll = true;
	public final List<ZoneEvaluationResult> Zones;
	public boolean PassesCoreSaturation;
	public boolean PassesEpoxyRingGap;

	public EvaluationResult(HierarchicalConfiguration data)
	{
		// Runs the no-argument constructor first so that Zones exists and both check flags start
		// true; this constructor reads only PassesAll and the zones, so those two flags stay true.
		this();
		HierarchicalConfiguration detailedInspectionResult = data.configurationAt("DetailedInspectionResult");
		PassesAll = detailedInspectionResult.getBoolean("Passes", true); // passes unless stated otherwise
		List<HierarchicalConfiguration> zones = detailedInspectionResult.configurationsAt("InspectionZones.InspectionZone");
		for (HierarchicalConfiguration zone : zones)
		{
			Zones.add(new ZoneEvaluationResult(zone));
		}
	}

	public EvaluationResult()
	{
		Zones = new ArrayList<ZoneEvaluationResult>();
		// Checks pass until a failure is recorded
		this.PassesEpoxyRingGap = true;
		this.PassesCoreSaturation = true;
	}
}
