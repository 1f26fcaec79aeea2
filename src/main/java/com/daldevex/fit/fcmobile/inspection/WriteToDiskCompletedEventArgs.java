/*
 * Event arguments carrying the path of a written file and its ReportFormat. Both are set once by
 * the constructor and can only be read from outside, since the setters are private.
 */
package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.dotnet.EventArgs;

public class WriteToDiskCompletedEventArgs extends EventArgs
{
    public WriteToDiskCompletedEventArgs(String filePath, ReportFormat format)
    {
        _filePath = filePath;
        _format = format;
    }

    private String _filePath;
    public String getFilePath() { return _filePath; }
    private void setFilePath(String value) { _filePath = value; }

    private ReportFormat _format;
    public ReportFormat getFormat() { return _format; }
    private void setFormat(ReportFormat value) { _format = value; }
}
