package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.IPropertyBag;

/**
 * Interface to get reading values from the device
 *
 */
public interface IReadingValues
{

    /**
     * The reading value
     */
    double getReading();

    int getWavelength();

    int getFrequency();

    ReadingValueType getReadingType();

    /**
     * These flags describe how getReading was taken and how to interpret it.
     */
    boolean getIsWattsMode();

    boolean getIsRefMode();

    boolean getIsAutoWavelength();

    boolean getIsThresholdExceeded();

    IPropertyBag getAuxInfo();

    double getTemperatureValue();

    double getResistorValue();
}
