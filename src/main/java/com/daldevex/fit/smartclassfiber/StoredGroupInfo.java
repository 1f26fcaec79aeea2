/*
 * Turns a group listing file into a map keyed by handle, with one entry for each line that holds a
 * handle and a group name.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.HashMap;

public class StoredGroupInfo
{
	private String _handle;
	private String _groupName;
	
	protected final static ILogger Logger = FCMLog.getLogger("StoredGroupInfo");

	public String getHandle()
	{
		return _handle;
	}
	public void setHandle(String value)
	{
		this._handle = value;
	}
	public String getGroupName()
	{
		return _groupName;
	}
	public void setGroupName(String value)
	{
		this._groupName = value;
	}
	
	/**
	 * Parse the groups.txt file returned from the group directory 
	 * file request.
	 * 
	 * @param fileContents byte array to be parsed
	 * @return HashMap with group information
	 */
	public static HashMap<String, StoredGroupInfo> ParseFile(byte[] fileContents)
	{
		HashMap<String, StoredGroupInfo> retVal = new HashMap<String,StoredGroupInfo>();
		
		try
		{
			// A null array makes this constructor throw; the catch below logs that failure like
			// any other and returns whatever entries were put so far.
			String fileString = new String(fileContents,"UTF-8");
			if (fileString.length() > 0)
			{
				// With "\r\n" line endings the "\n" is left at the start of the next line, and
				// trim() below removes it.
				String[] fileLines = fileString.split("\r");
				
				for(String curLine:fileLines)
				{
					String[] notificationParts = curLine.trim().split(" ");
					if (notificationParts.length >= 2)
					{
						StoredGroupInfo curInfo = new StoredGroupInfo();
						curInfo.setHandle(notificationParts[0].trim());
						
						String groupName = com.daldevex.fit.java.lang.StringUtils.strip( notificationParts[1], " \\\"" );
						curInfo.setGroupName( Utils.EscapeFileName(groupName) );
						
						// Lines whose handle or name comes out empty are dropped, and a repeated
						// handle replaces the earlier entry.
						if ( curInfo.getGroupName().length() > 0 && curInfo.getHandle().length() > 0 )
						{
							retVal.put(curInfo.getHandle(), curInfo);
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.Error("Error Parsing Group Information from device." , e);
		}
		return retVal;
	}
}
