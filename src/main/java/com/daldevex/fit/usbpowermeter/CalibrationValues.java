/*
 * Holds two lists of doubles, resistor and wavelength calibration values, which start empty and
 * are filled by callers.
 */
package com.daldevex.fit.usbpowermeter;

import java.util.ArrayList;

public class CalibrationValues
{
    public CalibrationValues()
    {
        resistorValues = new ArrayList<Double>();
        wavelengthValues = new ArrayList<Double>();
    }

    @SuppressWarnings("unused")
    private void setResistorValues(ArrayList<Double> resistorValues)
    {
        this.resistorValues = resistorValues;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object; the wavelength
     * getter works the same way.
     */
    public ArrayList<Double> getResistorValues()
    {
        return this.resistorValues;
    }

    private void setWavelengthValues(ArrayList<Double> wavelengthValues)
    {
        this.wavelengthValues = wavelengthValues;
    }

    public ArrayList<Double> getWavelengthValues()
    {
        return this.wavelengthValues;
    }

    private ArrayList<Double> resistorValues;
    private ArrayList<Double> wavelengthValues;
}
