/*
 * Keeps an in-memory list of OptionData items and saves it to or loads it from OptionData.json
 * inside the folder given to the constructor. writeToFile turns each item into a property map of
 * eight keys under an "optionDataList" property list, with a "Version" entry beside it, and writes
 * the map as UTF-8 JSON through SSTUtils. readFromFile clears the list and rebuilds it from that
 * file, putting defaults in for any missing key. Both file methods print IO errors rather than
 * throw them, so a caller cannot tell whether the file work succeeded.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.sst.IPropertyList;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class OptionDataList
{
	// Members
	ArrayList<OptionData> _optionDataList;
	int _index;
	/**
	 * Folder that both file methods append "/OptionData.json" to.
	 */
	String _strataSyncFolder;
	
	// Constructor
	public OptionDataList(String strataSyncFolder)
	{
		_optionDataList = new ArrayList<OptionData>();
		_index = 0;
		_strataSyncFolder = strataSyncFolder;
	}
	

	public void clear()
	{
		_optionDataList.clear();
		_index = 0;
	}
	
	public void add(OptionData optionData)
	{
		_optionDataList.add(optionData);
	}
	
	/**
	 * Scans in list order and returns the index of the first element for which
	 * optionData.isEqual(element) is true, or -1 when none matches or the list is empty; indexOf
	 * and remove(OptionData) use the list's own equals-based lookup instead.
	 */
	public int find(OptionData optionData)
	{
		int retVal = -1;
		int index = 0;
		Iterator<OptionData> optionDataIter = _optionDataList.iterator();
		while(optionDataIter.hasNext())
		{
			OptionData optionDataTmp = optionDataIter.next();
			if(optionData.isEqual(optionDataTmp))
			{
				retVal = index;
				break;
			}
			index++;
		}
		return retVal;
	}
	
	public boolean remove(OptionData optionData)
	{
		return _optionDataList.remove(optionData);
	}

	/**
	 * Throws IndexOutOfBoundsException when index is below zero or not below the list size, as
	 * ArrayList does.
	 */
	public OptionData remove(int index)
	{
		return _optionDataList.remove(index);
	}
	
	/**
	 * Iterates the live list, so adding or removing items through this class during iteration
	 * makes the iterator fail on its next step.
	 */
	public Iterator<OptionData> getIterator()
	{
		return _optionDataList.iterator();
	}
	
	public int indexOf(OptionData optionData)
	{
		return _optionDataList.indexOf(optionData);
	}
	
	/// <summary>
	/// Write the option data list to file
	/// </summary>
    public void writeToFile()
    {
		IPropertyMap fileMap = new PropertyMap();
		// Advances only when a map was really inserted, so the saved entries stay at consecutive
		// positions: if the insert fails for the second item, the third is written at position 1.
		int plIndex = 0;

    	// Set the version
    	fileMap.setString("Version", "1.0.0.0");

        // Create the option data property list
		IPropertyList propList = fileMap.setNewPropertyList("optionDataList");
		if (propList != null)
		{
			// Iterate through the option data
			for(OptionData optionData : _optionDataList )
            {
                // One map per item, in list order; readFromFile reads the entries back in the same
                // order.
                IPropertyMap propMap = propList.insertNewPropertyMap(plIndex);
                if (propMap != null)
                {
                    // Add the data to the map
                	propMap.setBool("deployed", optionData.getDeployed());
                	propMap.setString("securityKey", optionData.getSecurityKey());
                	propMap.setString("cData", optionData.getCData());
                	propMap.setString("type", optionData.getType());
                	propMap.setString("encryption", optionData.getEncryption());
                	propMap.setString("expiryDate", optionData.getExpiryDate());
                	propMap.setString("action", optionData.getAction());
                	propMap.setString("name", optionData.getName());
                	plIndex++;
                }
            }
		}
		
        // Convert it to json string
        StringBuilder sb = new StringBuilder();
        SSTUtils.writeJSON(fileMap, sb, false);

        // Get the file path
        String filePath = _strataSyncFolder + "/OptionData.json";

        // If the file exists delete it
        File file = new File(filePath);
        // For "folder/OptionData.json" the parent is the sync folder, which is created along with
        // any missing ancestors so the file can be created.
        File parentDir = new File(file.getParent());
        if (!parentDir.exists()) parentDir.mkdirs();
        // Removing the old file and creating a new one means the output holds only the current
        // list.
        if (file.exists())
        {
            file.delete();
        }

		// Failures to create, open or close the file are printed and swallowed here.
		try
		{
	        // If the file doesn't exists, create it
	        if (!file.exists())
	        {
	            file.createNewFile();
	        }
	        
	        FileOutputStream fos = new FileOutputStream(file);
			try
			{
		        fos.write(sb.toString().getBytes("utf-8"));
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs whether or not the write succeeded, so the stream is always released.
				fos.close();
			}

		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}

    }

	/**
	 * Replaces the list contents with the items stored in OptionData.json; if the file is absent,
	 * creates an empty one and leaves the list empty.
	 */
	public void readFromFile()
	{
		IPropertyMap fileMap = new PropertyMap();

		// clear the option data list
		_optionDataList.clear();

		// Create the file name
		String fileName = _strataSyncFolder + "/OptionData.json";

		File file = new File(fileName);
		FileInputStream fis = null;
		try
		{
	        // First run: make the folder and an empty file so a later writeToFile or readFromFile
	        // finds it.
	        if (!file.exists())
	        {
	        	// try to create it
	        	
	        	file.getParent();
	        	File parentDir = file.getParentFile();
	        	if(!parentDir.exists())
	        	{
	        		parentDir.mkdirs();
	        	}
	            file.createNewFile();
				// The finally block still runs after the return below and closes this stream.
				fis = new FileInputStream(file);
				// a newly created file has nothing to read
				return;
	        }

		    fis = new FileInputStream(file);
		    // The buffer is sized to the file length and the whole file is read with a single
		    // call.
		    byte[] buffer = new byte[(int) file.length()];
		    fis.read(buffer, 0, (int) file.length());

			// convert from byte array to string			
			String jsonString = new String(buffer, "utf-8");
		
			SSTUtils.readJSONString(jsonString, fileMap);
			
			
			// check for the first level of property map values
			if(fileMap.canGetString("Version"))
			{
				fileMap.getString("Version");
			}
			
			IPropertyList optionDataList = null;
			if(fileMap.canGetPropertyList("optionDataList"))
			{
				optionDataList = fileMap.getPropertyList("optionDataList");
			}
			
			// A file with no "optionDataList" entry leaves the list empty.
			if(optionDataList != null)
			{
				// iterate through the property list and add the option data back to the option data list
				for(int i =0; i < optionDataList.getCount(); i++)
				{
					IPropertyMap optionDataMap = null;
					if(optionDataList.canGetPropertyMap(i))
					{
						optionDataMap = optionDataList.getPropertyMap(i);
					}
					
					// Entries that are not property maps are skipped, so the item count can be
					// lower than getCount().
					if(optionDataMap != null)
					{
						// get the properties out of the map and create a new option data item
						boolean deployed = false;
						// Missing keys fall back to false for "deployed" and to an empty string
						// for every text field.
						if(optionDataMap.canGetBool("deployed"))
						{	
							deployed = optionDataMap.getBool("deployed");
						}

						String securityKey = "";
						if(optionDataMap.canGetString("securityKey"))
						{
							securityKey = optionDataMap.getString("securityKey");
						}
	
						String cData = "";
						if(optionDataMap.canGetString("cData"))
						{
							cData = optionDataMap.getString("cData");
						}
						
						String type = "";
						if(optionDataMap.canGetString("type"))
						{
							type = optionDataMap.getString("type");
						}
						
						String encryption = "";
						if(optionDataMap.canGetString("encryption"))
						{
							encryption = optionDataMap.getString("encryption");
						}
						
						String expiryDate = "";
						if(optionDataMap.canGetString("expiryDate"))
						{
							expiryDate = optionDataMap.getString("expiryDate");
						}
						
						String action = "";
						if(optionDataMap.canGetString("action"))
						{
							action = optionDataMap.getString("action");
						}
						
						String name = "";
						if(optionDataMap.canGetString("name"))
						{
							name = optionDataMap.getString("name");
						}
						
						// create a new option data item from the deserialized data
						OptionData optionData = new OptionData(deployed, securityKey, cData,  type, encryption, expiryDate, action, name);
            			_optionDataList.add(optionData);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Parsing stops at the first exception, but items added before it stay in the list.
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				fis.close();
			} 
			catch (Exception e)
			{
				e.printStackTrace();

			}
		}
	}
}
