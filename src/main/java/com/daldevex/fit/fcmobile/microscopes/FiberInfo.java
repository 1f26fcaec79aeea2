/*
 * Holds a fiber's type and its cladding and core diameters, all set once in the constructor with
 * no setters.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.fcmobile.profiles.FiberType;

public class FiberInfo {
	/**
	 * Shared preset: Simplex type with cladding 125.0 and core 9.0.
	 */
	static public final FiberInfo Simplex = new FiberInfo(FiberType.Simplex, 125.0, 9.0);
	
	private FiberType _fiberType;
	public FiberType getFiberType() {
		return _fiberType;
	}

	private double _claddingDiameter;
	public double getCladdingDiameter()
	{
		return _claddingDiameter;
	}
	
	private double _coreDiameter;
	public double getCoreDiameter() {
		return _coreDiameter;
	}
	
	public FiberInfo(FiberType fiberType, double claddingDiameter, double coreDiameter) {
		_fiberType = fiberType;
		_claddingDiameter = claddingDiameter;
		_coreDiameter = coreDiameter;
	}
}
