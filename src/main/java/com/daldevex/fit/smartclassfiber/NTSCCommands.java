package com.daldevex.fit.smartclassfiber;

//Current list of commands affected by NTSC mode
public class NTSCCommands 
{
	/**
	 * Shared constants, so every caller sends the same spelling of each NTSC-mode command name.
	 */
	public static final String NTSC_CladdingDiameter = "NTSCCLADDINGDIAM";
	public static final String NTSC_FiberKind = "NTSCFIBERKIND";
	public static final String NTSC_NMPerPixel = "NTSCNMPERPIXEL";
	public static final String NTSC_UMPerPixel = "NTSCUMPERPIXEL";
}
