/*
 * Stages of a consolidated report run, from not started to secondary reports completed.
 */
package com.daldevex.fit.fcmobile.inspection;

public enum ConsolidatedReportStatus
{
    NotStarted,
    Started,
    PrimaryReportGenerating,
    PrimaryReportCompleted,
    SecondaryReportsGenerating,
    SecondaryReportsCompleted
}
