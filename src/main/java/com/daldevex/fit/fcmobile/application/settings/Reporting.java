/*
 * Builds the reporting settings node from nine leaves: layout, format, method, folder, naming
 * pattern, field separator and three flags. The constructor creates each leaf on the shared
 * storage provider and registers it under its own name. The getters and setters forward to the
 * leaves, boxing and unboxing the Boolean ones. New makes the base class's copies Reporting nodes
 * on the same provider. Save adds a provider commit after the base save.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;

public class Reporting
  extends TreeSettingsNode
  implements IReporting
{
  /**
   * Declared first but created last in the constructor; it has the same key-equals-name
   * registration as the others.
   */
  private TreeSettingsLeaf<String> _folder;
  /**
   * Needed after construction by both New and Save, so it cannot stay a constructor-only argument.
   */
  private IStorageProvider _storageProvider;
  private TreeSettingsLeaf<ReportLayout> _layout;
  private TreeSettingsLeaf<ReportFormat> _format;
  private TreeSettingsLeaf<ReportingMethod> _method;
  private TreeSettingsLeaf<Boolean> _saveSupportFiles;
  private TreeSettingsLeaf<Boolean> _enableScratchView;
  private TreeSettingsLeaf<Boolean> _linkOPMWithReport;
  private TreeSettingsLeaf<String> _reportNamingPattern;
  private TreeSettingsLeaf<FieldSeparator> _fieldSeparator;
  
  public Reporting(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
  {
    super(parent, name);
    _storageProvider = storageProvider;
    // The constructor passes its parameter directly rather than the field, but the field was
    // assigned on the line above, so both refer to the same provider.
    _layout = new TreeSettingsLeaf<>(ReportLayout.class, this, "Layout", leaf_PropertyChangedHandler, storageProvider, ReportLayout.Standard);
    
    _children.put("Layout", _layout);
    _format = new TreeSettingsLeaf<>(ReportFormat.class, this, "Format", leaf_PropertyChangedHandler, storageProvider, ReportFormat.HTML);
    
    _children.put("Format", _format);
    // Starts at Manual, the first of the four ReportingMethod values.
    _method = new TreeSettingsLeaf<>(ReportingMethod.class, this, "Method", leaf_PropertyChangedHandler, storageProvider, ReportingMethod.Manual);
    
    _children.put("Method", _method);
    _saveSupportFiles = new TreeSettingsLeaf<>(Boolean.class, this, "SaveSupportFiles", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
    
    _children.put("SaveSupportFiles", _saveSupportFiles);
    _enableScratchView = new TreeSettingsLeaf<>(Boolean.class, this, "EnableScratchView", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
    
    _children.put("EnableScratchView", _enableScratchView);
    _linkOPMWithReport = new TreeSettingsLeaf<>(Boolean.class, this, "LinkOPMWithReport", leaf_PropertyChangedHandler, storageProvider, Boolean.valueOf(false));
    
    _children.put("LinkOPMWithReport", _linkOPMWithReport);
    // Starts at the text "Fiber ID", with Dash as the starting field separator below.
    _reportNamingPattern = new TreeSettingsLeaf<>(String.class, this, "ReportNamingPattern", leaf_PropertyChangedHandler, storageProvider, "Fiber ID");
    
    _children.put("ReportNamingPattern", _reportNamingPattern);
    _fieldSeparator = new TreeSettingsLeaf<>(FieldSeparator.class, this, "FieldSeparator", leaf_PropertyChangedHandler, storageProvider, FieldSeparator.Dash);
    
    _children.put("FieldSeparator", _fieldSeparator);
    // The folder starts as an empty string.
    _folder = new TreeSettingsLeaf<>(String.class, this, "Folder", leaf_PropertyChangedHandler, storageProvider, "");
    
    _children.put("Folder", _folder);
  }
  
  @Override
  public ReportLayout getLayout()
  {
    return _layout.getValue();
  }
  
  @Override
  public void setLayout(ReportLayout value)
  {
    _layout.setValue(value);
  }
  
  @Override
  public ReportFormat getFormat()
  {
    return _format.getValue();
  }
  
  @Override
  public void setFormat(ReportFormat value)
  {
    _format.setValue(value);
  }
  
  @Override
  public ReportingMethod getMethod()
  {
    return _method.getValue();
  }
  
  @Override
  public void setMethod(ReportingMethod value)
  {
    _method.setValue(value);
  }
  
  @Override
  public String getFolder()
  {
    return _folder.getValue();
  }
  
  @Override
  public void setFolder(String value)
  {
    _folder.setValue(value);
  }
  
  @Override
  public boolean getSaveSupportFiles()
  {
    // Each boolean getter unboxes its leaf's value; a null would throw NullPointerException.
    return _saveSupportFiles.getValue().booleanValue();
  }
  
  @Override
  public void setSaveSupportFiles(boolean value)
  {
    _saveSupportFiles.setValue(Boolean.valueOf(value));
  }
  
  @Override
  public boolean getEnableScratchView()
  {
    return _enableScratchView.getValue().booleanValue();
  }
  
  @Override
  public void setEnableScratchView(boolean value)
  {
    _enableScratchView.setValue(Boolean.valueOf(value));
  }
  
  @Override
  public boolean getLinkOPMWithReport()
  {
    return _linkOPMWithReport.getValue().booleanValue();
  }
  
  @Override
  public void setLinkOPMWithReport(boolean value)
  {
    _linkOPMWithReport.setValue(Boolean.valueOf(value));
  }
  
  @Override
  public String getReportNamingPattern()
  {
    return _reportNamingPattern.getValue();
  }
  
  @Override
  public void setReportNamingPattern(String value)
  {
    _reportNamingPattern.setValue(value);
  }
  
  @Override
  public FieldSeparator getFieldSeparator()
  {
    return _fieldSeparator.getValue();
  }
  
  @Override
  public void setFieldSeparator(FieldSeparator value)
  {
    _fieldSeparator.setValue(value);
  }
  
  /**
   * Lets the base class make copies that are Reporting nodes, with this node's storage provider.
   */
  @Override
  protected TreeSettingsNode New(TreeSettingsNode parent, String name)
  {
    return new Reporting(parent, name, _storageProvider);
  }
  
  /**
   * Runs the base save first, then commits the provider, so the commit comes after whatever the
   * base save has written to it.
   */
  @Override
  public void Save()
  {
    super.Save();
    // Persist the saved values to the underlying storage.
    _storageProvider.commit();
  }
}
