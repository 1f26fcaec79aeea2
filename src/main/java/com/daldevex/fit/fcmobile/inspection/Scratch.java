/*
 * A scratch feature read from one hierarchical configuration node. It holds the scratch's
 * endpoints, length, width, quality, core intersection and zone numbers.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class Scratch extends Feature implements Serializable
{

	private static final long serialVersionUID = -7951343025339546287L;
	
	public ScratchType ScratchType;
	public final List<Integer> Zones = new ArrayList<Integer>();
	public double X1;
	public double Y1;
	public double X2;
	public double Y2;
	public double Length;
	public double Width;
	public double Quality;
	public boolean IntersectsCore;
	
	public Scratch()
	{
		super();
	}
	
	/**
	 * A missing key falls back to a default: 0 for numbers, false for IntersectsCore and true for
	 * Passes, so a scratch with no Passes entry counts as passing. ScratchType and Zones are not
	 * read here, so they stay null and empty.
	 */
	public Scratch(HierarchicalConfiguration scratch)
	{
		this();
		
		Label = scratch.getInt("Label", 0);
		MinRadialExtent = scratch.getDouble("MinRadiusUM", 0);
		MaxRadialExtent = scratch.getDouble("MaxRadiusUM", 0);
		X1 = scratch.getDouble("X1UM", 0);
		Y1 = scratch.getDouble("Y1UM", 0);
		X2 = scratch.getDouble("X2UM", 0);
		Y2 = scratch.getDouble("Y2UM", 0);
		Length = scratch.getDouble("LengthUM", 0);
		Width = scratch.getDouble("WidthUM", 0);
		Quality = scratch.getDouble("Quality", 0);
		IntersectsCore = scratch.getBoolean("IntersectsCore", false);
		Passes = scratch.getBoolean("Passes", true);
	}
}
