/*
 * Maps integer test codes to named results and back. toInteger returns the code given in the
 * declaration, and fromInteger returns the constant whose code equals the value. The hex codes and
 * the decimal cases must therefore be kept in step.
 */
package com.daldevex.fit.fcmobile.inspection;

public enum TestResult
{
    Pass(0x00),
    Fail(0x01),
    FindHole_Error(0x06),
    LowMag_Error(0x0A),
    HighMag_Error(0x12),
    LowMagCore_Error(0x22),
    HighMagCore_Error(0x42),
    LowMagCentration_Error(0x82),
    NoCalibration(0x102),
    CladdingDiameter(0x202),
    UnknownError(0x402),
    Undefined(-1);

    private int value;

    private TestResult(int code)
    {
        value = code;
    }

    public int toInteger(){ return value; }

    /**
     * Each decimal case equals one of the hex codes above; for example, 0x0A is 10 and 0x402 is
     * 1026. Any other value, including -1, reaches the default and returns Undefined.
     */
    public static TestResult fromInteger(int value)
    {
    	switch(value)
    	{
    		case 0:
    			return Pass;
    			
    		case 1:
    			return Fail;
    			
    		case 6:
    			return FindHole_Error;
    			
    		case 10:
    			return LowMag_Error;
    			
    		case 18:
    			return HighMag_Error;
    			
    		case 34:
    			return LowMagCore_Error;
    			
    		case 66:
    			return HighMagCore_Error;
    			
    		case 130:
    			return LowMagCentration_Error;
    			
    		case 258:
    			return NoCalibration;
    			
    		case 514:
    			return CladdingDiameter;
    			
    		case 1026:
    			return UnknownError;
    			
    	  default:
            return Undefined;
    	}
    }
}
