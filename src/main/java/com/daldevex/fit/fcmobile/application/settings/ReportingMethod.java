/*
 * Lists the four reporting methods that the Reporting node stores in its Method leaf.
 */
package com.daldevex.fit.fcmobile.application.settings;

public enum ReportingMethod
{
  Manual,  QuickSave,  Auto,  AutoIfPass;
  
  private ReportingMethod() {}
}
