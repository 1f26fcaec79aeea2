/*
 * Holds OPM readings parsed from CSV lines, along with a map from each header column name to its
 * column index. Version, record count and maximum record length are plain values that callers set
 * and read. ParseRecords does nothing unless the version is 2, while the constructor sets 1, so
 * setVersion(2) must be called first. The header row must come before the data rows, because
 * ParseCSVData finds each value through the column map filled so far.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.usbpowermeter.OPMRecord;
import com.daldevex.fit.usbpowermeter.ReadingValueType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Container for stored OPM records and the column layout of their CSV header.
 */
public class StoredOPMData 
{
	private ArrayList<OPMRecord> m_Records;
	/**
	 * Maps a column name to its zero-based position; for example, a header Date,Time,Power maps
	 * Power to 2. The map keeps growing across ParseRecords calls.
	 */
	private HashMap<String, Integer> m_Fields;
		
	public long _version;
	public long _numRecords;
	public long _maxRecordLen;
	
	
	public StoredOPMData()
	{
		m_Records = new ArrayList<OPMRecord>();
		m_Fields = new HashMap<String, Integer>();
		
		_version = 1;
		_numRecords = 0;
		_maxRecordLen = 0;
	}
	
	
	public void setMaxRecordLen(long maxRecordLen) {
		_maxRecordLen = maxRecordLen;
	}


	public long getMaxRecordLen() {
		return _maxRecordLen;
	}


	public void setNumRecords(long numRecords) {
		_numRecords = numRecords;
	}


	public long getNumRecords() {
		return _numRecords;
	}


	public void setVersion(long version) {
		_version = version;
	}


	public long getVersion() {
		return _version;
	}
	
	/**
	 * Parses a list of version 2 CSV lines: the header row populates m_Fields with the
	 * column index of each field, and each data row is parsed into an OPMRecord in m_Records.
	 * @param records the header and data lines
	 */
	public void ParseRecords(ArrayList<String> records)
	{		
		if(_version == 2)
		{
			for(int curRecord = 0; curRecord < records.size(); curRecord++)
			{
				String record = records.get(curRecord);		
				
				// Any line that begins with Date is taken as the header; a repeated column name
				// keeps its last position.
				if(record.startsWith("Date"))
				{
					//This should be the header row
					int column = 0;
					for(String field : record.split(","))
					{
						m_Fields.put(field, column++);
					}
				}
				else
				{
					//Lines that don't start with a digit (e.g. garbage characters) are skipped
					if(!record.isEmpty() && Character.isDigit(record.charAt(0)))
					{
						// ParseCSVData returns null when the row's column count differs from the
						// header's, and that null is still added to the list.
						m_Records.add(ParseCSVData(record, m_Fields));
					}
				}
			}
		}
	}		
	
	/**
	 * Returns 0 when curInfo contains no equals sign.
	 */
	private int ParseNameValue(String curInfo)
	{
		int retVal = 0;
		int index = curInfo.indexOf("=");
		if(index >= 0 && index < curInfo.length())
		{
			String numRecords = curInfo.substring(index);
			retVal = Integer.parseInt(numRecords);
		}
		
		return retVal;
	}	
	
	public ArrayList<OPMRecord> getRecords() {
		return m_Records;
	}
	
	
	public HashMap<String, Integer> getFields() {
		return m_Fields;
	}
	
	/**
	 * Builds an OPMRecord from one row and returns null when the row and header column counts
	 * differ. Power and Wavelength(nm) must parse, or NumberFormatException reaches the caller;
	 * Ref(dBm) and Limit fall back to NaN.
	 */
	public static OPMRecord ParseCSVData(String csvRecord, HashMap<String, Integer> fieldInfo) {
		String[] fields = csvRecord.split(",");
		
		OPMRecord record = null;
		
		if(fields.length == fieldInfo.size())
		{			
			Double power = null;
			Double refPower = null;
			Double limit = null;
			int wavelength = 0;
			Integer frequency = 0;
			boolean autoWavelength;
			String modelID = new String();
			String devID = new String();
			String units = new String();
			
			Calendar timeStamp = Calendar.getInstance();
			
			//Grab the date
			String rawDate = GetField(fields, fieldInfo, "Date");
			String rawTime = GetField(fields, fieldInfo, "Time");
			// Date must be yyyyMMdd and time HH:mm:ss, eight characters each; otherwise the
			// current time is kept.
			if(rawDate.length() == 8 && rawTime.length() == 8)
			{
				String year = rawDate.substring(0, 4);
				String month = rawDate.substring(4, 6);
				String day = rawDate.substring(6, 8);
				
				String[] timeParts = rawTime.split(":");
				
				//Calendar months are zero-based
				timeStamp.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), 
							  Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]), Integer.valueOf(timeParts[2]));
			}
			else
			{
				timeStamp = Calendar.getInstance();
			}
			
			power = Double.valueOf(GetField(fields, fieldInfo, "Power"));
			units = GetField(fields, fieldInfo, "Units");
			refPower = Double.NaN;
			try
			{
				refPower = Double.valueOf(GetField(fields, fieldInfo, "Ref(dBm)"));
			}
			catch (NumberFormatException e) {}
			limit = Double.NaN;
			try
			{
				limit = Double.valueOf(GetField(fields, fieldInfo, "Limit"));
			}
			catch (NumberFormatException e) {}			
			wavelength = Integer.valueOf(GetField(fields, fieldInfo, "Wavelength(nm)")); 
			
			String freqValue = GetField(fields, fieldInfo, "Frequency(Hz)");
			// The text AUTO in the frequency column marks auto wavelength and leaves frequency at
			// 0; any other value must be an integer.
			autoWavelength = freqValue.equals("AUTO");
			
			if(!autoWavelength)
			{
				frequency = Integer.parseInt(freqValue);				
			}
			
			modelID = GetField(fields, fieldInfo, "Model");
			devID = GetField(fields, fieldInfo, "DevID");
			
			record = new OPMRecord(timeStamp,
								   power, 
								   units,
								   refPower, 
								   limit, 
								   wavelength, 
								   frequency, 
								   autoWavelength, 
								   modelID, 
								   devID,
								   ReadingValueType.Unknown);
		}		
		
		return record;
	}
	
	/**
	 * Returns an empty string when the column is missing from the header or lies past the row's
	 * length, so a numeric parse of it then fails or falls back.
	 */
	private static String GetField(String[] fields, HashMap<String, Integer> fieldInfo, String key)
	{
		String retval = new String();
		if(fieldInfo.containsKey(key) && fields.length > fieldInfo.get(key))
		{
			retval = fields[fieldInfo.get(key)];			
		}
		return retval;
	}	
}
