/*
 * Builds the microscope settings node. The constructor creates two leaf values and two nested
 * child nodes, all sharing one storage provider, and registers each in the child map under the
 * same name it was given. The getters and setters forward to the leaves, boxing or unboxing
 * Booleans, and the nested groups are returned as-is.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class Microscope
  extends TreeSettingsNode
  implements IMicroscope
{
  /**
   * Kept so that the nested nodes and the leaves are all built on the same storage provider.
   */
  private IStorageProvider _storageProvider;
  private AutoFocus _autoFocus;
  private TreeSettingsLeaf<ButtonBehavior> _captureButtonBehavior;
  private TreeSettingsLeaf<Boolean> _isAutoCenterOn;
  private IP5000i _p5000i;
  
  public Microscope(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
  {
    super(parent, name);
    _storageProvider = storageProvider;
    // The child node gets this node as its parent, so its settings sit below this branch in the
    // tree.
    _autoFocus = new AutoFocus(this, "AutoFocus", _storageProvider);
    _children.put("AutoFocus", _autoFocus);
    // Each leaf receives the value type, this node as parent, its key, the shared change handler
    // and the provider; the last argument, ButtonBehavior.Test here, is the value handed to the
    // leaf at construction.
    _captureButtonBehavior = new TreeSettingsLeaf<>(ButtonBehavior.class, this, "CaptureButtonBehavior", leaf_PropertyChangedHandler, _storageProvider, ButtonBehavior.Test);
    
    // The key passed to put matches the leaf's own name, so a lookup in the child map by a
    // setting's name finds that leaf.
    _children.put("CaptureButtonBehavior", _captureButtonBehavior);
    _isAutoCenterOn = new TreeSettingsLeaf<>(Boolean.class, this, "IsAutoCenterOn", leaf_PropertyChangedHandler, _storageProvider, Boolean.valueOf(false));
    
    _children.put("IsAutoCenterOn", _isAutoCenterOn);
    _p5000i = new P5000i(this, "P5000i", _storageProvider);
    _children.put("P5000i", _p5000i);
  }
  
  @Override
  public IAutoFocus getAutoFocus()
  {
    return _autoFocus;
  }
  
  @Override
  public ButtonBehavior getCaptureButtonBehavior()
  {
    return _captureButtonBehavior.getValue();
  }
  
  @Override
  public void setCaptureButtonBehavior(ButtonBehavior value)
  {
    _captureButtonBehavior.setValue(value);
  }
  
  @Override
  public boolean getIsAutoCenterOn()
  {
    // Unboxes the stored Boolean; a null from the leaf would throw NullPointerException here.
    return _isAutoCenterOn.getValue().booleanValue();
  }
  
  @Override
  public void setIsAutoCenterOn(boolean value)
  {
    _isAutoCenterOn.setValue(Boolean.valueOf(value));
  }
  
  @Override
  public IP5000i getP5000i()
  {
    return _p5000i;
  }
}
