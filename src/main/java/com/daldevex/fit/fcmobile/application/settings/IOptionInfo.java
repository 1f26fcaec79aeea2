/*
 * Declares getter/setter pairs for an option's serial number, device, security key and deployed
 * flag; unlike its siblings it carries no tree-node or notification contract.
 */
package com.daldevex.fit.fcmobile.application.settings;

public abstract interface IOptionInfo
{
  public abstract String getOptionSerialNo();
  
  public abstract void setOptionSerialNo(String value);
  
  public abstract String getOptionDevice();
  
  public abstract void setOptionDevice(String value);
  
  public abstract String getOptionSecurityKey();
  
  public abstract void setOptionSecurityKey(String value);
  
  public abstract boolean getOptionDeployed();
  
  public abstract void setOptionDeployed(boolean value);
}
