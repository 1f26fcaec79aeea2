/*
 * Produces a single Config element whose Operator and OperatorID attributes come from the user
 * info, returned as text.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.reporting.XmlTextWriter;

import java.io.StringWriter;

public class OperatorXmlGenerator
{
	private IUserInfo _userInfo;
	
	public OperatorXmlGenerator(IUserInfo userInfo)
	{
		_userInfo = userInfo;
	}
	
	public String generate()
	{
		StringWriter stringWriter = new StringWriter();
		XmlTextWriter writer = new XmlTextWriter(stringWriter);
		String operatorName = null;
		String operatorId = null;
	
		writer.WriteStartElement("Config");
		
		// A null user info, or a null or empty value, is written as an empty attribute, so both
		// attributes are always present.
		if(_userInfo != null)
		{
			operatorName = _userInfo.getOperator();
			operatorId = _userInfo.getOperatorID();
		}
		
		writer.WriteElementAttribute("Operator", (operatorName != null && !operatorName.isEmpty()) ? operatorName : "");
		writer.WriteElementAttribute("OperatorID", (operatorId != null && !operatorId.isEmpty()) ? operatorId : "");
		writer.WriteEndElement();//Config
		// Flush moves the buffered output into the StringWriter before its text is read.
		writer.Flush();
		
		return stringWriter.toString();
	}
}
