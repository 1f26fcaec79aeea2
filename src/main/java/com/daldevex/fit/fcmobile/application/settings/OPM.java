/*
 * Builds the OPM settings node from six leaves, each named after its setting, wired to the shared
 * change handler and registered in the child map. The getters and setters forward to the leaves.
 * The int and boolean values are boxed into Integer and Boolean leaves and unboxed again on read.
 * Copying and cloning go through the base node's CopyFrom and Clone. The New overrides make any
 * node the base class creates from this one another OPM on the same storage provider.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class OPM
  extends TreeSettingsNode
  implements IOPM
{
  /**
   * Held so that New can give the OPM it builds this same provider.
   */
  private IStorageProvider _storageProvider;
  private TreeSettingsLeaf<String> _logFileDir;
  private TreeSettingsLeaf<String> _logFileBaseName;
  private TreeSettingsLeaf<String> _importFileDir;
  private TreeSettingsLeaf<String> _importFileBaseName;
  private TreeSettingsLeaf<Boolean> _isAutoLoggingEnabled;
  private TreeSettingsLeaf<Integer> _autoLoggingInterval;
  
  public OPM(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
  {
    super(parent, name);
    _storageProvider = storageProvider;
    // The directory leaves start as empty strings, while the base-name leaves below start as
    // "OPMLog" and "OPMImport".
    _logFileDir = new TreeSettingsLeaf<>(String.class, this, "LogFileDir", leaf_PropertyChangedHandler, _storageProvider, "");
    
    _children.put("LogFileDir", _logFileDir);
    _logFileBaseName = new TreeSettingsLeaf<>(String.class, this, "LogFileBaseName", leaf_PropertyChangedHandler, _storageProvider, "OPMLog");
    
    _children.put("LogFileBaseName", _logFileBaseName);
    _importFileDir = new TreeSettingsLeaf<>(String.class, this, "ImportFileDir", leaf_PropertyChangedHandler, _storageProvider, "");
    
    _children.put("ImportFileDir", _importFileDir);
    _importFileBaseName = new TreeSettingsLeaf<>(String.class, this, "ImportFileBaseName", leaf_PropertyChangedHandler, _storageProvider, "OPMImport");
    
    _children.put("ImportFileBaseName", _importFileBaseName);
    _isAutoLoggingEnabled = new TreeSettingsLeaf<>(Boolean.class, this, "IsAutoLoggingEnabled", leaf_PropertyChangedHandler, _storageProvider, Boolean.valueOf(false));
    
    _children.put("IsAutoLoggingEnabled", _isAutoLoggingEnabled);
    // Starts at 5000; the unit is not fixed by this code.
    _autoLoggingInterval = new TreeSettingsLeaf<>(Integer.class, this, "AutoLoggingInterval", leaf_PropertyChangedHandler, _storageProvider, Integer.valueOf(5000));
    
    _children.put("AutoLoggingInterval", _autoLoggingInterval);
  }
  
  @Override
  public String getLogFileDir()
  {
    return _logFileDir.getValue();
  }
  
  @Override
  public void setLogFileDir(String value)
  {
    _logFileDir.setValue(value);
  }
  
  @Override
  public String getLogFileBaseName()
  {
    return _logFileBaseName.getValue();
  }
  
  @Override
  public void setLogFileBaseName(String value)
  {
    _logFileBaseName.setValue(value);
  }
  
  @Override
  public String getImportFileDir()
  {
    return _importFileDir.getValue();
  }
  
  @Override
  public void setImportFileDir(String value)
  {
    _importFileDir.setValue(value);
  }
  
  @Override
  public String getImportFileBaseName()
  {
    return _importFileBaseName.getValue();
  }
  
  @Override
  public void setImportFileBaseName(String value)
  {
    _importFileBaseName.setValue(value);
  }
  
  @Override
  public boolean getIsAutoLoggingEnabled()
  {
    return _isAutoLoggingEnabled.getValue().booleanValue();
  }
  
  @Override
  public void setIsAutoLoggingEnabled(boolean value)
  {
    _isAutoLoggingEnabled.setValue(Boolean.valueOf(value));
  }
  
  @Override
  public int getAutoLoggingInterval()
  {
    // Unboxes the Integer; a null value in the leaf would throw NullPointerException.
    return _autoLoggingInterval.getValue().intValue();
  }
  
  @Override
  public void setAutoLoggingInterval(int value)
  {
    _autoLoggingInterval.setValue(Integer.valueOf(value));
  }
  
  /**
   * Typed wrapper over the base CopyFrom, so only another OPM can be passed in.
   */
  public void CopyBranchFrom(OPM other)
  {
    CopyFrom(other);
  }
  
  /**
   * The cast succeeds only if Clone returns an OPM; any other node type throws ClassCastException.
   */
  public OPM CloneBranch()
  {
    return (OPM)Clone();
  }
  
  /**
   * Builds a new OPM with the given provider; the override below calls this with this node's own
   * provider.
   */
  protected TreeSettingsNode New(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
  {
    return new OPM(parent, name, storageProvider);
  }
  
  /**
   * Overrides the base factory so that a node made from this one is an OPM, not a plain
   * TreeSettingsNode, and shares this node's storage provider.
   */
  @Override
  protected TreeSettingsNode New(TreeSettingsNode parent, String name)
  {
    return New(parent, name, _storageProvider);
  }
}
