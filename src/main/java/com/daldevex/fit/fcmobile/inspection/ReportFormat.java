/*
 * Lists the two output formats a report can be written in.
 */
package com.daldevex.fit.fcmobile.inspection;

public enum ReportFormat
{
	HTML,
	PDF;
}
