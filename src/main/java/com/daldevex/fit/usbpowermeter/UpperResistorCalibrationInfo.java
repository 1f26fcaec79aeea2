/*
 * Carries one outcome of an upper-resistor calibration step: a reading, an index or a status text.
 * Each constructor sets only its own field and leaves the others at 0 or null, and only the status
 * can be changed from outside.
 */
package com.daldevex.fit.usbpowermeter;

public class UpperResistorCalibrationInfo
{
	private void setReading(double value)
	{
		this.reading = value;
	}

	public double getReading()
	{
		return reading;
	}

	private void setIndex(int value)
	{
		this.index = value;
	}

	public int getIndex()
	{
		return index;
	}

	private String status;

	public void setStatus(String value)
	{
		this.status = value;
	}

	public String getStatus()
	{
		return status;
	}

	private double reading;
	private int index;

	public UpperResistorCalibrationInfo(double reading)
	{
		this.reading = reading;
	}

	public UpperResistorCalibrationInfo(int index)
	{
		this.index = index;
	}

	public UpperResistorCalibrationInfo(String status)
	{
		this.status = status;
	}

}
