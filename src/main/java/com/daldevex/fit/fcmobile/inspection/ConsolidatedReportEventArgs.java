/*
 * Event payload that reports the progress of a consolidated report run: its status stage, the
 * count done against a target count, the output file path and the report format. The constructor
 * sets every value. The public methods only read the values, and outside the constructor the
 * private one-argument methods are the only code that assigns them.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.dotnet.EventArgs;

public class ConsolidatedReportEventArgs extends EventArgs
{
    private String _filePath;
    private ConsolidatedReportStatus _status;
    private int _currentCount;
    private int _targetCount;
    private ReportFormat _format;

    /**
     * No argument is checked, so counts may be any int, filePath or format may be null, and each
     * getter returns exactly what was passed.
     */
    public ConsolidatedReportEventArgs(ConsolidatedReportStatus status, int currentCount, int targetCount, String filePath, ReportFormat format)
    {
        _status = status;
        _currentCount = currentCount;
        _targetCount = targetCount;
        _filePath = filePath;
        _format = format;
    }

    public ConsolidatedReportStatus getStatus()
    {
        return _status;
    }

    private void getStatus(ConsolidatedReportStatus value)
    {
        _status = value;
    }

    public int getCurrentCount()
    {
        return _currentCount;
    }

    private void setCurrentCount(int value)
    {
        _currentCount = value;
    }

    public int getTargetCount()
    {
        return _targetCount;
    }

    private void setTargetCount(int value)
    {
        _targetCount = value;
    }

    public String getFilePath()
    {
        return _filePath;
    }

    private void getFilePath(String value)
    {
        _filePath = value;
    }

    public ReportFormat getFormat()
    {
        return _format;
    }

    private void getFormat(ReportFormat value)
    {
        _format = value;
    }
}
