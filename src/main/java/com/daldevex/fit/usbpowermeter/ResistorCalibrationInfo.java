/*
 * Holds one resistor calibration result: a resistor number and a measured value set by the
 * constructor, plus raw HID response bytes that stay null until setHIDResponse is called.
 */
package com.daldevex.fit.usbpowermeter;

public class ResistorCalibrationInfo
{
	public static final int Resistor = 0;

	public void setResistor(int value)
	{
		resistor = value;
	}

	public int getResistor()
	{
		return resistor;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}

	public void setHIDResponse(byte[] value)
	{
		hidResponse = value;
	}

	public byte[] HIDResponse()
	{
		return hidResponse;
	}

	private int resistor;
	private double value;
	private byte[] hidResponse;

	public ResistorCalibrationInfo(int resistor, double value)
	{
		this.resistor = resistor;
		this.value = value;
	}
}
