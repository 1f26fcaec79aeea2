/*
 * Event argument that carries one report string, set at construction and read back through
 * getReport.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnet.EventArgs;

public class InspectionReportEventArgs extends EventArgs 
{
	private String _report;
    public String getReport()
    {
    	return _report;
    }

    public InspectionReportEventArgs(String msg)
    {
    	_report = msg;
    }
}
