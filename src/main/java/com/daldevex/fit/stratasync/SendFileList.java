package com.daldevex.fit.stratasync;

import com.daldevex.fit.fcmobile.archives.InspectionReportParser;
import com.daldevex.fit.sst.IPropertyMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects this device's files changed inside the sync window and hands them out one at a time
 * through getFirstFile and getNextFile.
 */
public class SendFileList
{
	// Members
	private ArrayList<FileData> _fileList = null;
	private Iterator<FileData> _fileIter;
	private int _position = -1;
	private String _baseDirPath;
	
	// Constructor
	public SendFileList(String baseDirPath, long lastSuccessfulSync, long startOfSync, boolean sendAllFiles, String fileTypeToSend, IStrataSyncDevice device, boolean getFileContents)
	{
		_baseDirPath = baseDirPath; 
		_fileList = new ArrayList<FileData>();
		File baseDirectory = new File(baseDirPath);
		// Check what type we are sending
		if(fileTypeToSend == null ||  fileTypeToSend.isEmpty())
		{
			findModifiedFiles(baseDirectory, lastSuccessfulSync, startOfSync, sendAllFiles, device);
		} else
		{
			if(fileTypeToSend.equalsIgnoreCase("CONFIG"))
			{
				// Calibrations
				File calibrationDirectory = new File(baseDirPath + "/" + "Calibrations");
				findModifiedFiles(calibrationDirectory, lastSuccessfulSync, startOfSync, sendAllFiles, device);
				
				// Profiles
				File profileDirectory = new File(baseDirPath + "/" + "Profiles");
				findModifiedFiles(profileDirectory, lastSuccessfulSync, startOfSync, sendAllFiles, device);
			}
		}
	}
	
	public void findModifiedFiles(File directory,  long lastSuccessfulSync, long startOfSync, boolean sendAllFiles, IStrataSyncDevice device)
	{
		// if it is a folder check if it is a directory we want to watch
		if(directory.isDirectory())
		{
			// recurse into visible subfolders that are reportable
			File[] listOfFiles = directory.listFiles();   
			// Subfolders are searched before this folder's own files are added.
			for (File file : listOfFiles)
			{
				if (file.isDirectory() && !file.isHidden())
				{
					// Need to check this is directory we want to do work with
					if(reportableDirectory(file.getAbsolutePath()))
					{
						this.findModifiedFiles(file, lastSuccessfulSync, startOfSync, sendAllFiles, device);
					}
				}
			}
			
			// add files modified within the sync window that belong to this device
			for (File file : directory.listFiles())
			{
			    if (file.isFile())
			    {
			    	// Make sure not sending after start of sync
			    	if((file.lastModified() > lastSuccessfulSync || sendAllFiles) && (file.lastModified() < startOfSync))
			    	{
			    		// Parse the report metadata
			            InspectionReportParser reportParser = new InspectionReportParser();               
			            IPropertyMap propertyData = reportParser.parse(file);
			            String deviceUniqueID = "";
			            if(propertyData.canGetString("DeviceUniqueID"))
			            {
			            	deviceUniqueID = propertyData.getString("DeviceUniqueID");
			            }
			            
			            // A report without DeviceUniqueID is compared as an empty ID.
			            if(device.getUniqueID().equals(deviceUniqueID))
			            {
			            	FileData fileData = new FileData(file.getAbsoluteFile(), _baseDirPath, propertyData);
			            	// Add the data to our list of files
							_fileList.add(fileData);
			            }
			    	}
			    }
			}
		}
	}
	
	public int getCount()
	{
		return _fileList.size();
	}
	
	public int getPosition()
	{
		return _position;
	}
	
	public FileData getFirstFile()
	{
		FileData retVal = null;
		// Position becomes 0 even when the list is empty. getNextFile advances it only when it
		// returns a real file.
		_position = 0;
		
		if(_fileList != null)
		{
			_fileIter = _fileList.iterator();
		}
		else
		{
			_fileIter = null;
		}
		
		if(_fileIter != null && _fileIter.hasNext())
		{
			retVal = _fileIter.next();
		}
		
		return retVal;
	}
	
	public FileData getNextFile()
	{
		FileData retVal = null;
		if(_fileIter.hasNext())
		{
			retVal = _fileIter.next();
			_position++;
		}
		
		return retVal;
	}
	
	public void clear()
	{
		_fileList.clear();
		_fileList = null;
		_fileIter = null;
		_position = -1;
	}
	
	// Private Methods
	private boolean reportableDirectory(String directoryPath)
	{
		boolean retVal = false;
		
		// Uses a substring test on the absolute path, so nested folders such as Archives/x also
		// match. _baseDirPath must be in the same absolute form for anything to match.
		if(directoryPath.contains(_baseDirPath + "/" + "Calibrations"))
		{
			retVal = true;
		}
		else if(directoryPath.contains(_baseDirPath + "/" + "Profiles"))
		{
			retVal = true;
		}
		else if(directoryPath.contains(_baseDirPath + "/" + "Archives"))
		{
			retVal = true;
		}
		
		return retVal;
	}
}
