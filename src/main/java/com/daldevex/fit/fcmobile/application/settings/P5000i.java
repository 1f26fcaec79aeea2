/*
 * Builds the P5000i settings node: one Boolean leaf, "FindDefectsOutsideZones", starting at false
 * and registered under that name in the child map. The getter and setter forward to it, unboxing
 * and boxing between boolean and Boolean.
 */
package com.daldevex.fit.fcmobile.application.settings;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsLeaf;
import com.daldevex.fit.dotnetcommons.treesettings.TreeSettingsNode;

public class P5000i
  extends TreeSettingsNode
  implements IP5000i
{
  private IStorageProvider _storageProvider;
  /**
   * The leaf's key is "FindDefectsOutsideZones", and that is the name used in storage and in the
   * child map, not this field's name.
   */
  private TreeSettingsLeaf<Boolean> _findDefectsOutsizeZones;
  
  public P5000i(TreeSettingsNode parent, String name, IStorageProvider storageProvider)
  {
    super(parent, name);
    _storageProvider = storageProvider;
    _findDefectsOutsizeZones = new TreeSettingsLeaf<>(Boolean.class, this, "FindDefectsOutsideZones", leaf_PropertyChangedHandler, _storageProvider, Boolean.valueOf(false));
    
    _children.put("FindDefectsOutsideZones", _findDefectsOutsizeZones);
  }
  
  @Override
  public boolean getFindDefectsOutsideZones()
  {
    // A null stored value would make this unboxing throw NullPointerException.
    return _findDefectsOutsizeZones.getValue().booleanValue();
  }
  
  @Override
  public void setFindDefectsOutsideZones(boolean value)
  {
    _findDefectsOutsizeZones.setValue(Boolean.valueOf(value));
  }
}
