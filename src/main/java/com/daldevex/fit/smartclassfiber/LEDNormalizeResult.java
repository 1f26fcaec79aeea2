/*
 * Mutable holder for the outcome of an LED normalization: a pass flag, low and high shutter values
 * and a color offset, exposed both as public fields and through getter and setter pairs.
 */
package com.daldevex.fit.smartclassfiber;

public class LEDNormalizeResult
{
    public  boolean  _pass;
    public  int      _lowShutter;
    public  int      _highShutter;
    public  double   _colorOffset;
    
    /**
     * Fields keep Java defaults (false, 0, 0, 0.0) until the setters are called.
     */
    public LEDNormalizeResult( )
    {
    }
    
    public void setPass( boolean bValue )
    {
    	_pass = bValue;
    }
    
    public boolean getPass( )
    {
    	return _pass;
    }

    public void setLowShutter( int value )
    {
    	_lowShutter = value;
    }
    
    public int getLowShutter()
    {
    	return _lowShutter;
    }

    public void setHighShutter( int value )
    {
    	_highShutter = value;
    }
    
    public int getHighShutter( )
    { 
    	return _highShutter; 
    }

    public void setColorOffset( double value )
    {
    	_colorOffset = value;
    }
    
    public double getColorOffset( )
    {
    	return _colorOffset;
    }
};
