package com.daldevex.fit.fcmobile.inspection;

/**
 * Chooses the data WriteToDisk uses: a single combined result or the whole cache.
 */
public enum ReportLayout
{
	//write report suitable for a standard provides pass/fail info
		Standard,
	//write a consolidated report for a user
		Consolidated;
}
