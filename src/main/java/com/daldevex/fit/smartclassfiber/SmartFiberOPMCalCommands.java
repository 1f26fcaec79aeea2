/*
 * Holds fixed OPMCAL command strings; the UPPER and WAVELENGTH commands each have a matching
 * FINISH variant.
 */
package com.daldevex.fit.smartclassfiber;

public final class SmartFiberOPMCalCommands
{
	public static final String OPMCalResistor				= "OPMCAL RESISTOR";
	public static final String OPMCalUpper					= "OPMCAL UPPER";
	public static final String OPMCalUpperComplete			= "OPMCAL UPPER FINISH";
	public static final String OPMCalWavelength				= "OPMCAL WAVELENGTH";
	public static final String OPMCalWavelengthComplete		= "OPMCAL WAVELENGTH FINISH";
}
