/*
 * Mutable pair of X and Y double coordinates, set through the setters, the public fields or the
 * two-argument constructor.
 */
package com.daldevex.fit.smartclassfiber;

public class FiberCenter {
	public double _xCenter;
    public void setXCenter(double value)
    {
    	_xCenter = value;}
    
    // <summary>
    // parameter of X_Center 
    // </summary>
    public double getXCenter() {
        return _xCenter;
    }
    
    public double _yCenter;
    public void setYCenter(double value)
    {
    	_yCenter = value;
    }
    
    // <summary>
    // parameter of _YCenter 
    // </summary>
    public double YCenter() {
        return _yCenter;
    }

    /**
     * Leaves both coordinates at their default of 0.0.
     */
    public FiberCenter()
    {
        
    }
    
    public FiberCenter(double Location_X, double Location_Y)
    {
        _xCenter = Location_X;
        _yCenter = Location_Y;
    }
    
    /**
     * Named ToString, so it does not override Object.toString and callers must call it explicitly;
     * new FiberCenter(1.5, 2.0) gives "1.5 2.0".
     */
    public String ToString() 
    {
        String retString = new String();
        retString = _xCenter + " " + _yCenter;
        return retString;
    
    }
    
}
