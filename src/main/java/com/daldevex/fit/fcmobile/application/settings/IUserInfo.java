package com.daldevex.fit.fcmobile.application.settings;

/**
 * Combines company, job and test info with a set of custom fields, each a name paired with a
 * string value.
 */
public abstract interface IUserInfo
  extends ICompanyInfo, IJobInfo, ITestInfo
{
  public abstract void AddCustomField(String name, String value);
  
  public abstract void RemoveCustomField(String name);
  
  public abstract String GetCustomFieldValue(String name);
  
  public abstract void SetCustomFieldValue(String name, String value);
  
  public abstract Iterable<String> GetCustomFieldNames();
}
