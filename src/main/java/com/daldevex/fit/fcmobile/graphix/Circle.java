package com.daldevex.fit.fcmobile.graphix;

import java.io.Serializable;

/**
 * Plain circle with public fields. Keep serialVersionUID fixed so serialized circles stay
 * readable.
 */
public class Circle implements Serializable
{	
	private static final long serialVersionUID = 1296622011349404124L;

	public Circle() { }
	
	public Circle(double x, double y, double r)
	{
		XCenter = x;
		YCenter = y;
		Radius = r;
	}
	
    /// <summary> 
    /// X coordinate of the center 
    /// </summary> 
    public double XCenter;
 
    /// <summary> 
    /// Y coordinate of the center 
    /// </summary> 
    public double YCenter;

    /// <summary> 
    /// Radius 
    /// </summary> 
    public double Radius;
}
