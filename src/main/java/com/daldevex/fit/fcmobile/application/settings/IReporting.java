package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnetcommons.treesettings.INotifySettingChanged;
import com.daldevex.fit.dotnetcommons.treesettings.ITreeSettingsNode;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;

/**
 * Declares the reporting settings node: report layout, format and method, output folder, naming
 * pattern, field separator, and flags for support files, scratch view and OPM linking.
 */
public abstract interface IReporting
  extends ITreeSettingsNode, INotifySettingChanged, INotifyPropertyChanged
{
  /**
   * The layout and format types come from the inspection package, so these settings share the
   * enums that report generation uses.
   */
  public abstract ReportLayout getLayout();
  
  public abstract void setLayout(ReportLayout value);
  
  public abstract ReportFormat getFormat();
  
  public abstract void setFormat(ReportFormat value);
  
  /**
   * One of the four ReportingMethod values; the implementation starts it at Manual.
   */
  public abstract ReportingMethod getMethod();
  
  public abstract void setMethod(ReportingMethod value);
  
  public abstract String getFolder();
  
  public abstract void setFolder(String value);
  
  public abstract boolean getSaveSupportFiles();
  
  public abstract void setSaveSupportFiles(boolean value);
  
  public abstract boolean getEnableScratchView();
  
  public abstract void setEnableScratchView(boolean value);
  
  public abstract boolean getLinkOPMWithReport();
  
  public abstract void setLinkOPMWithReport(boolean value);
  
  /**
   * Free text; the implementation starts at "Fiber ID" and keeps it together with the separator
   * below.
   */
  public abstract String getReportNamingPattern();
  
  public abstract void setReportNamingPattern(String value);
  
  public abstract FieldSeparator getFieldSeparator();
  
  public abstract void setFieldSeparator(FieldSeparator value);
}
