/*
 * Extends Circle with the size of the frame it was measured in, and switches its center and radius
 * between pixels and fractions of that frame.
 */
package com.daldevex.fit.fcmobile.graphix;

import android.graphics.Point;

import java.io.Serializable;

public class FiberCircle extends Circle implements Serializable  {

	private static final long serialVersionUID = -1954953223650772392L;
		
	public double XGlassCenterPix;
	
	public double YGlassCenterPix;
	
	public int FrameWidth;
	
	public int FrameHeight;
	
	private boolean _isNormalized;
	
	public FiberCircle() {
		super();		
	}
	
	public FiberCircle(double xCenter, double yCenter, double radius) {
		super(xCenter, yCenter, radius);		
	}
	
	public FiberCircle(double xCenter, double yCenter, double radius, int width, int height) {
		super(xCenter, yCenter, radius);
		this.FrameWidth = width;
		this.FrameHeight = height;		
		this._isNormalized = false;
	}
		
	public boolean getIsNormalized() {
		return _isNormalized;
	}
		
	
	/**
	 * Divides the center by the frame size and the radius by the width alone, e.g. frame 640x480,
	 * center (320, 240), radius 64 becomes (0.5, 0.5, 0.1). The flag stops a second call from
	 * dividing again; a zero frame size, as after the three-argument constructor, makes this a
	 * no-op.
	 */
	public void Normalize() {
		if (!_isNormalized && FrameWidth != 0 && FrameHeight != 0) {
			this.XCenter /= FrameWidth;
			this.YCenter /= FrameHeight;
			this.Radius /= FrameWidth;
			_isNormalized = true;
		}				
	}
	
	public void DeNormalize() {
		if (_isNormalized && FrameWidth != 0 && FrameHeight != 0) {
			this.XCenter *= FrameWidth;
			this.YCenter *= FrameHeight;
			this.Radius *= FrameWidth;
			_isNormalized = false;
		}				
	}
	
	
	/**
	 * The center is truncated to int before measuring, and a point exactly on the rim counts as
	 * inside: center (10.9, 5), radius 3, point (13, 5) gives dX = 3 and 9 >= 9.
	 */
	public boolean ContainsPoint(Point toTest) {
		int dX = Math.abs(toTest.x - (int) XCenter); // difference in x
		int dY = Math.abs(toTest.y - (int) YCenter); // difference in y
		int sumOfSquares = (dX * dX + dY * dY);
		return (Radius * Radius >= sumOfSquares);
	}
}
