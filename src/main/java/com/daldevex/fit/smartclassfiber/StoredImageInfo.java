/*
 * Parses a device listing of stored images into StoredImageInfo objects, one per
 * carriage-return-separated line, and holds the parsed fields. Each line gives a handle before the
 * first space and a display name between the first and last double quotes. After the closing quote
 * come four space-separated tokens: group handle, image type, date and time. The group handle is
 * looked up in groupNameMap to fill in the group name. Only entries that pass IsValid, having both
 * a handle and a file name, are returned.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoredImageInfo {
	
	protected static final ILogger Logger = FCMLog.getLogger(StoredImageInfo.class.getSimpleName());
	
	/**
	 * This is the device handle that is used to distinguish the stored inspection.
	 */
	private String _handle;	
	
	/**
	 * Display name of the owning group, copied from groupNameMap during ParseFile; it stays null
	 * when the group handle is not in the map.
	 */
	private String _groupName;
	
	/**
	 * Number following the first dash in the file name, -1 if there is none.
	 */
	private int _index;	
	
	/**
	 * Stored image display file name.
	 */
	private String _longFileName;
	
	/**
	 * The handle of the group that this stored image belongs to.
	 */
	private String _groupHandle;
	
	/**
	 * Set to the parse time when the listed date and time cannot be parsed.
	 */
	private Date _timeStamp;
	
	private StoredImageType _imageType;

	public String getHandle() {
		return _handle;
	}

	public void setHandle(String value) {
		_handle = value;
	}

	public String getGroupName() {
		return _groupName;
	}	

	public void setGroupName(String value) {
		_groupName = value;
	}

	public String getLongFileName() {
		return _longFileName;
	}

	public void setLongFileName(String value) {
		_longFileName = value;		
	}

	public String getGroupHandle() {
		return _groupHandle;
	}

	public void setGroupHandle(String value) {
		_groupHandle = value;
		
	}

	public Date getTimeStamp() {
		return _timeStamp;
	}
	
	public void setTimeStamp(Date value)
	{
		_timeStamp = value;
	}	
	
	public StoredImageType getImageType() {
		return _imageType;
	}
	
	public void setImageType(StoredImageType value)
	{
		_imageType = value;
	}
	
	/**
	 * Returns an empty list for empty input. An exception escaping a line, such as an image type
	 * token that matches no StoredImageType constant, is logged and stops parsing; the entries
	 * collected so far are still returned.
	 */
	public static List<StoredImageInfo> ParseFile(byte[] fileContents, Map<String, StoredGroupInfo> groupNameMap){
		List<StoredImageInfo> retVal = new ArrayList<StoredImageInfo>();
		
		try	{
            String fileString = new String(fileContents, "UTF-8");
		
			if(fileString.length() > 0)
			{
				// Splitting on carriage return alone leaves any line feed at the start of the next
				// piece, and the trim below removes it.
				String[] fileLines = fileString.split("\r");
				for(String line : fileLines)
				{
					String curLine = line.trim();
					if(curLine.length() > 0)
					{
						StoredImageInfo curInfo = new StoredImageInfo();
						//Parse handle, this ends at the first space
						int indexFirstSpace = curLine.indexOf(' ');
						// The handle needs at least one character before the space; otherwise it
						// stays null and IsValid rejects the line.
						if(indexFirstSpace > 0)
						{
							curInfo.setHandle(curLine.substring(0, indexFirstSpace));
						}					
						//Parse file name
						int indexFirstQuote = curLine.trim().indexOf("\"");
						int indexLastQuote = curLine.trim().lastIndexOf("\"");
						// Needs two distinct quotes with the first not at position 0; otherwise
						// the name stays null and the line is rejected.
						if (indexFirstQuote > 0 && indexLastQuote > 0 && indexLastQuote > indexFirstQuote) {
							String fileName = Utils.EscapeFileName(curLine.trim().substring(indexFirstQuote + 1, indexLastQuote));
							curInfo.setLongFileName(fileName);
							
							int index = -1;
							if(fileName.contains("-"))
							{
								try {
									// Takes the text between the first and second dash: Fiber-3
									// gives 3, A-3-B also gives 3, and A-x keeps -1 because the
									// parse fails.
									index = Integer.valueOf(fileName.split("-", -1)[1]);
								} catch (NumberFormatException e) {
								}
							}
							curInfo.setIndex(index);			
							if(Utils.IsNullOrEmpty(curInfo.getLongFileName()))
							{
								curInfo.setLongFileName(RStringResolver.getLocalized("Fiber"));
							}
						}
						//Group Handle, Image Type, Date, Time
						if(curLine.length() > indexLastQuote)
						{
							String[] lastParts = curLine.substring(indexLastQuote + 1).split(" ", -1);			
							
							List<String> nonEmptyParts = new ArrayList<String>();
							for(String string : lastParts)
							{
								if(!"".equals(string))
								{
									nonEmptyParts.add(string);
								}
							}						
							// Collapsing repeated spaces allows padded columns; any count other
							// than exactly four tokens leaves group, type and time unset.
							lastParts = nonEmptyParts.toArray(new String[nonEmptyParts.size()]);
							
							if(lastParts.length == 4)
							{						
								curInfo.setGroupHandle(lastParts[0].trim());
								if(groupNameMap != null && groupNameMap.containsKey(curInfo.getGroupHandle()))
								{
									curInfo.setGroupName(Utils.EscapeFileName(groupNameMap.get(curInfo.getGroupHandle()).getGroupName()));
								}
								// Upper-casing makes the type token case-insensitive, so pass
								// matches PASS.
								curInfo.setImageType(Enum.valueOf(StoredImageType.class, lastParts[1].toUpperCase(Locale.US)));
								try
								{							
									Date date = new Date();
									// Date and time are rejoined with a single space so Date.parse
									// reads them as one text.
									date.setTime(Date.parse(String.format(Locale.US, "%s %s", lastParts[2].trim(), lastParts[3])));
									curInfo.setTimeStamp(date);
								}
								catch (Exception e)
								{
									Logger.Error(String.format(Locale.US, "Unable to parse date time %s %s, using current/date time instead", lastParts[2].trim(), lastParts[3]), e);
									curInfo.setTimeStamp(new Date());
								}
								
							}
						}
						if(IsValid(curInfo))
						{
							retVal.add(curInfo);
						}
					}
				}
			}		
		}
		catch(Exception ex)
		{
			Logger.Error("Error Parsing Stored Image info from device.", ex);
		}		
		
		return retVal;
	}
	
	/**
	 * Logs and returns false when the handle or the file name is null or empty.
	 */
	private static boolean IsValid(StoredImageInfo storedInfo) {
		boolean retval = storedInfo != null &&
				!(Utils.IsNullOrEmpty(storedInfo.getLongFileName())) &&
				!(Utils.IsNullOrEmpty(storedInfo.getHandle()));
		if(!retval) {
			Logger.Error("Corrupt stored data, data with handle {0} has invalid information.", storedInfo.getHandle());
		}
			
		return retval;
	}

	public void setIndex(int index) {
		_index = index;
	}
	
	public int getIndex()
	{
		return _index;
	}
}
