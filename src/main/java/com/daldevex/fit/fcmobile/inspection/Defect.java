/*
 * Defect feature built from one particle node of an inspection configuration. It reads the kind,
 * label, centroid, radial extents, diameter, area and pass flag, each with a default when its key
 * is missing.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class Defect extends Feature implements Serializable
{
	private static final long serialVersionUID = 2829296565585982934L;

	public double XCentroid;
	public double YCentroid;
	public double Diameter;
	public double Area;
	/**
	 * FeatureIndex is set by neither constructor, so it stays 0.
	 */
	public short FeatureIndex;
	
	public DefectType DefectKind;

	public Defect(HierarchicalConfiguration particle)
	{
		String kind = particle.getString("Kind", "Dirt");
		// A missing Kind defaults to Dirt, and any other text, ignoring case, becomes Chip.
		if (kind.equalsIgnoreCase("Dirt"))
			this.DefectKind = DefectType.Dirt;
		else
			this.DefectKind = DefectType.Chip;

		Label = particle.getInt("Label", 0);
		XCentroid = particle.getDouble("XCentroidUM", 0.0);
		YCentroid = particle.getDouble("YCentroidUM", 0.0);
		MinRadialExtent = particle.getDouble("MinRadiusUM", 0.0);
		MaxRadialExtent = particle.getDouble("MaxRadiusUM", 0.0);
		Diameter = particle.getDouble("DiameterUM", 0.0);
		Area = particle.getDouble("AreaUM2", 0.0);
		Passes = particle.getBoolean("Passes", true); // passes unless stated otherwise
	}

	/**
	 * Leaves every field at its Java default: Passes false and DefectKind null, unlike the
	 * configuration constructor.
	 */
	public Defect() { }
}
