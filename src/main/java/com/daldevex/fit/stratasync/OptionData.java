/*
 * Holds one option entry: a deployed flag that can be changed, and seven text fields that are
 * fixed once built.
 */
package com.daldevex.fit.stratasync;

public class OptionData
{
	private boolean _deployed;
	private String _securityKey;
	private String _cData;
	private String _type;
	private String _encryption;
	private String _expiryDate;
	private String _action;
	private String _name;	
	
	/**
	 * Each null string is stored as an empty string, so isEqual can call equals on every field
	 * without null checks. A null input and an empty input therefore compare equal.
	 */
	public OptionData(boolean deployed, String securityKey, String cData, String type, String encryption, String expiryDate, String action, String name)
	{
		_deployed = deployed;
		_securityKey = (securityKey == null) ? "" : securityKey;
		_cData = (cData == null) ? "" : cData;
		_type = (type == null) ? "" : type;
		_encryption = (encryption == null) ? "" : encryption;
		_expiryDate = (expiryDate == null) ? "" : expiryDate;
		_action = (action == null) ? "" : action;
		_name = (name == null) ? "" : name;
	}		
	
	/**
	 * Returns false for a null argument and true for the same instance. Otherwise it returns true
	 * only when the flag and all seven strings match exactly. Since setDeployed can change the
	 * flag, two entries that are equal now may differ later.
	 */
	public boolean isEqual(OptionData right)
	{
		boolean result = false;
		
		if (right != null)
		{
			if (this == right)
			{
				result = true;
			}
			else if ((_deployed == right.getDeployed()) && (_securityKey.equals(right.getSecurityKey())) && (_cData.equals(right.getCData())) &&
					 (_type.equals(right.getType())) && (_encryption.equals(right.getEncryption())) && (_expiryDate.equals(right.getExpiryDate())) &&
					 (_action.equals(right.getAction())) && (_name.equals(right.getName())))
			{
				result = true;
			}
		}
		
		return result;
	}

	public boolean getDeployed()            {return _deployed;}
	public void setDeployed(boolean state)  {_deployed = state;}
	public String getSecurityKey()          {return _securityKey;}
	public String getCData()                {return _cData;}
	public String getType()                 {return _type;}
	public String getEncryption()           {return _encryption;}
	public String getExpiryDate()           {return _expiryDate;}
	public String getAction()               {return _action;}
	public String getName()                 {return _name;}
}
