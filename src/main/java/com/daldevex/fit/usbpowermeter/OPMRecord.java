/*
 * Holds one power meter reading and its context as public fields with matching getters, and serves
 * as a serializable IReadingValues. The full constructor derives IsRefMode from the units and
 * IsThresholdExceeded from the limit. getPass works out a pass result from Reading and Limit each
 * time it is called. The no-argument constructor only creates the AuxInfo bag and leaves every
 * other field at its default.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.IPropertyBag;
import com.daldevex.fit.dotnet.PropertyBag;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class OPMRecord implements IReadingValues, Serializable

{
    @Override
    public double getReading()
    {
        return Reading;
    }

    @Override
    public int getWavelength()
    {
        return Wavelength;
    }

    @Override
    public int getFrequency()
    {
        return Frequency;
    }

    @Override
    public boolean getIsAutoWavelength()
    {
        return IsAutoWavelength;
    }

    @Override
    public boolean getIsRefMode()
    {
        return IsRefMode;
    }

    @Override
    public boolean getIsWattsMode()
    {
        // Always false here; the record carries no watts flag.
        return false;
    }
    @Override
    public boolean getIsThresholdExceeded()
    {
        return IsThresholdExceeded;
    }

    public ReadingValueType ReadingType;

    @Override
    public ReadingValueType getReadingType()
    {
        return ReadingType;
    }

    @Override
    public double getResistorValue()
    {
        return ResistorValue;
    }
    public double ResistorValue;

    @Override
    public double getTemperatureValue()
    {
        return Temperature;
    }
    public double Temperature;

    /// <summary>
    /// Extra properties a user may set.
    /// </summary>
    public IPropertyBag AuxInfo;

    @Override
    public IPropertyBag getAuxInfo()
    {
        return AuxInfo;
    }

    public Calendar getTimeStamp()
    {
        return TimeStamp;
    }
    public Calendar TimeStamp;
    public int Wavelength;
    public int Frequency;
    public double Reading;
    public String Units;
    public double Reference;
    public double Limit;
    public String Model;
    public String DeviceId;
    public boolean IsAutoWavelength;
    public boolean IsRefMode;
    public boolean IsThresholdExceeded;

    public String getUnits()
    {
        return Units;
    }

    public double getReference()
    {
        return Reference;
    }

    public double getLimit()
    {
        return Limit;
    }

    public String getModel()
    {
        return Model;
    }

    public String getDeviceId() { return DeviceId; }


    /// <summary>
    /// Notes that can be associated with a reading.
    /// </summary>
    public void setNotes(String notes)
    {
        Notes = notes;
    }
    public String getNotes()
    {
        return Notes;
    }
    public String Notes;

    public Boolean getPass()
    {
        // A NaN limit means no limit, and the result is null rather than a pass or fail; otherwise
        // a reading of -5 against a limit of -10 passes.
        if (Double.isNaN(Limit))
        {
            return null;
        }
        return  Double.isNaN(Limit)?
                    Boolean.valueOf(false): Boolean.valueOf(this.Reading > Limit);
    }

    //--------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------

    public static final  long serialVersionUID = 1;
    /**
     * Limit stays 0 here, so getPass compares Reading against 0 instead of returning null.
     */
    public OPMRecord()
    {
        AuxInfo = new PropertyBag();
    }

    public OPMRecord(
        Calendar timeStamp,
        double reading,
        String units,
        double reference,
        double limit,
        int wave,
        int freq,
        boolean autoMode,
        String model,
        String devId,
        ReadingValueType readingType)

    {
        TimeStamp = timeStamp;
        Wavelength = wave;
        Frequency = freq;
        Reading = reading;
        Units = units;
        IsAutoWavelength = autoMode;
        // Units spelled DB in any case, such as "dB", put the record in reference mode; null units
        // throw here.
        IsRefMode = Units.toUpperCase(Locale.US).equals("DB");

        // Computed once from the constructor arguments; later changes to Reading or Limit do not
        // update it.
        IsThresholdExceeded = this.Reading < limit;
        ResistorValue = 0;
        Temperature = 0;
		ReadingType = readingType;
        Reference = reference;
        Model = model;
        DeviceId = devId;
        Limit = limit;
        AuxInfo = new PropertyBag();
    }

    public String ToString()
    {
        String sRet = new String();
        // Produces tab-separated time, wavelength, frequency, reading and units, with "null" in
        // place of a missing time stamp.
        sRet= (TimeStamp == null ? null : TimeStamp.getTime()) +"\t"+Wavelength +"\t"+Frequency+"\t" + Reading +"\t" +Units;
        return  sRet;
    }
}
