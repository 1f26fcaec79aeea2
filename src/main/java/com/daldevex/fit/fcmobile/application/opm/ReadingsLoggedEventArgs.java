/*
 * Event data for one logged reading: the raw OPMRecord, an optional formatted form of it, and the
 * user's notes.
 */
package com.daldevex.fit.fcmobile.application.opm;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.usbpowermeter.OPMRecord;

public class ReadingsLoggedEventArgs extends EventArgs
{
    private OPMRecord _readingValues;
    private FormattedReadingValue _formattedReadingValues;
    private String _notes;

    public ReadingsLoggedEventArgs(OPMRecord readingValues, FormattedReadingValue formattedReadings, String notes)
    {
        super();
        _readingValues = readingValues;
        _formattedReadingValues = formattedReadings;
        _notes = notes;
    }
    /**
     * This constructor leaves the formatted values null. setFormattedReadingValues can fill them
     * later; it is the only setter, so the record and notes stay fixed after construction.
     */
    public ReadingsLoggedEventArgs(OPMRecord readingValues, String notes)
    {
        super();
        _readingValues = readingValues;
        _notes = notes;
    }

    public OPMRecord getReadingValues()
    {
        return _readingValues;
    }

    public FormattedReadingValue getFormattedReadingValues()
    {
        return _formattedReadingValues;
    }

    public void setFormattedReadingValues(FormattedReadingValue value) 
    {
        _formattedReadingValues = value;
    }

    public String getNotes()
    {
        return _notes;
    }

}
