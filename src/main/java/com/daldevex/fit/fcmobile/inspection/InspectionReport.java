package com.daldevex.fit.fcmobile.inspection;

import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.FCMUtils;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.reporting.InspectionReportEngine;
import com.daldevex.fit.fcmobile.reporting.InspectionResultCollection;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a report either from one combined result (Standard) or from the cached result collection
 * (Consolidated). Dispose releases the collection.
 */
public class InspectionReport implements IDisposable
{

//#region Message Properties

	public ReportLayout reportLayout;

	/**
	 * Standard expects exactly one entry. Consolidated expects one per cached result, in the same
	 * order as the collection's indices.
	 */
	public List<IUserInfo> UserInfos;
	public InspectionResultCollection InspectionResults;
	public CombinedInspectionResult CombinedInspectionResult;


//#endregion
//#region Private Members

	private InspectionReportEngine _reportEngine;
	private IPropertyMap _auxInfo;
	private ILogger Logger;
	private boolean _pdfPassword;
	private boolean _generateDetails;
	private boolean _mergePdfs;
	//ctor default
	public InspectionReport(IPropertyMap auxInfo)
	{
		this (auxInfo, null);
	}

	//ctor with cacheDirectory
	public InspectionReport(IPropertyMap auxInfo, String cacheDirectory)
	{
		
		Logger = FCMLog.getLogger(this);
		_auxInfo = auxInfo;
		_reportEngine = new InspectionReportEngine();
		UserInfos = new ArrayList<IUserInfo>();

		// Without a cache directory InspectionResults stays null, so RemoveLast and the
		// Consolidated layout need a cache directory.
		if (cacheDirectory != null)
		{
			InspectionResults = new InspectionResultCollection(cacheDirectory);
		}
	}
//#endregion

//#region Public Methods

	/**
	 Removes the last inspection from the cache
	*/
	public void RemoveLast()
	{
		// The entry with the greatest index is treated as the latest inspection.
		InspectionResults.Delete(InspectionResults.getGreatestIndex());
	}

	public void ClearResultCache()
	{
		if(InspectionResults!=null)
			DoClearResultCache();
	}

	private void DoClearResultCache()
	{
		
		// Any failure is logged as a warning and not rethrown, so clearing never throws to the
		// caller.
		try
		{
			// Entries are deleted first because File.delete only removes an empty directory.
			InspectionResults.DeleteAll();
			// delete the cache directory if it exists
			File dir = new File(InspectionResults.getCacheDirectory());
			if(dir.exists()) dir.delete();
		}
		catch(Exception ex)
		{
			Logger.Warn("Error clearing result cache.", ex);
		}
	}
	

	/**
	Writes the current report with the given filename 
	 * @param filename 
	 * @param format 
	 * @param separator 
	 * @param checksum 
	 * @param saveSupportFiles 
	 * @return the generated report file, or null if there is nothing to write
	 */
	public File WriteToDisk(String filename, ReportFormat format, FieldSeparator separator,
			String checksum, boolean saveSupportFiles)
	{
		File pdf = null;
		// reports are written to the archive folder
		String path = FCMConfig.ArchivesFolder;
		// If reportLayout is null, nothing is generated and null is returned.
		if (reportLayout == ReportLayout.Standard)
		{
			if (CombinedInspectionResult == null) return pdf;
			// Asserts only run when assertions are enabled. Otherwise mismatched counts reach the
			// engine unchecked.
			assert(UserInfos.size() == 1);
			pdf = _reportEngine.generate(CombinedInspectionResult, UserInfos.get(0), filename, path, separator,
					format, checksum, _auxInfo);
		}
		else if (reportLayout == ReportLayout.Consolidated)
		{
			if (InspectionResults.getCount() == 0) return pdf;
			assert(UserInfos.size() == InspectionResults.getCount());
			pdf = _reportEngine.generate(InspectionResults, UserInfos, filename, path, separator,
					format, checksum, _auxInfo);
		}

		return pdf;
	}

	/** 
	 Cleans up report resources
	*/
	@Override
	public void Dispose()
	{
		if (InspectionResults != null)
		{
			InspectionResults.Dispose();
		}
	}

//#endregion

//#region Private Methods

	/**
	Writes grouped report metadata, for multiple reports that are one PDF
	 * @param userInfos 
	 * @param fieldSeparator 
	 * @param results 
	 * @param checksum 
	 * @param profile 
	 * @param auxInfo 
	 **/
	public static IPropertyMap writeGroupMetadata(List<IUserInfo> userInfos, FieldSeparator fieldSeparator,
			InspectionResultCollection results, String checksum, InspectionProfile profile, IPropertyMap auxInfo)
	{
		IPropertyMap result = new PropertyMap();

		// The group timestamp comes from the result with the greatest index. The common user
		// fields come from the first user info.
		CombinedInspectionResult currentCachedResult = results.Get(results.getGreatestIndex());

		result.setBool("GroupedReport", true);

		FCMUtils.writeCommonMetadata("TESTDATA.Inspection Report", userInfos.get(0), fieldSeparator,
				currentCachedResult.TimeStampUTC, checksum, auxInfo, result);

		if (results != null)
		{
			IPropertyMap reports = result.setNewPropertyMap("Reports");
			// index walks userInfos in step with results.getIndices(), so userInfos needs at least
			// one entry per cached result, in matching order.
			int index = 0;
			for (int key : results.getIndices())
			{
				CombinedInspectionResult inspResult=results.Get(key);
			  IPropertyMap report = reports.setNewPropertyMap(inspResult.FiberName);
			  // Each report gets its own checksum, not the group checksum passed in.
			  writeReportMetadata(userInfos.get(index), fieldSeparator, inspResult, Utils.getReportChecksum(inspResult), profile, auxInfo, report);
			  index++;
			}
		}
		return result;
	}

	/**
	Writes a primitive map of properties that can be used to generate a 'tag' under the TESTDATA scope for the report
	*/

	private static void writeReportMetadata(IUserInfo userInfo, FieldSeparator fieldSeparator, CombinedInspectionResult inspResult, 
		String checksum, InspectionProfile profile, IPropertyMap auxInfo, IPropertyMap result)
	{
		result.setString("Version", "1.0.0.0");
		
		String unityPrefix = "TESTDATA.Inspection Report";
		
		FCMUtils.writeCommonMetadata(unityPrefix, userInfo, fieldSeparator, inspResult.TimeStampUTC, checksum, 
			auxInfo, result);

		// Device Properties
		String model = auxInfo.getString("DeviceModel");
		String serNo = auxInfo.getString("DeviceSerialNo");
		String uid = auxInfo.getString("DeviceUniqueID");
		String fwVer = auxInfo.getString("DeviceFirmwareVer");

		// Missing device entries are written as empty strings, so all four keys are always
		// present.
		if (model == null) model = "";
		result.setString("DeviceModel",model);

		if (serNo == null) serNo = "";
		result.setString("DeviceSerialNo",serNo);

		if (uid == null) uid = "";
		result.setString("DeviceUniqueID",uid);

		if (fwVer == null) fwVer = "";
		result.setString("DeviceFirmwareVer",fwVer);

		// Profile Properties
		result.setString("FiberType", profile.FiberType.getDisplayName());
		result.setString("ProfileName", profile.Name);

		// Report Properties
		result.setBool("Passes", inspResult.CombinedEvaluation.PassesAll);

		// The Imported key is written only when the result carries it. Otherwise it is absent.
		if (inspResult.AuxInfoPersistent.HasProperty("Imported"))
		{
			result.setBool("Imported", inspResult.AuxInfoPersistent.GetBoolean("Imported"));
		}
	}

	/**
	Writes a primitive map of properties that can be used to generate a 'tag' under the TESTDATA scope for the report
	*/
	public static IPropertyMap writeReportMetadata (IUserInfo userInfo, FieldSeparator fieldSeparator, CombinedInspectionResult inspResult,
		String checksum, InspectionProfile profile, IPropertyMap auxInfo)
	{
	  IPropertyMap result = new PropertyMap();

		// Same as the private overload, but writes into a fresh map and returns it.
		writeReportMetadata(userInfo, fieldSeparator, inspResult, checksum, profile, auxInfo, result);
		
		return result;
	}


//#endregion

//#region Public Properties

	// Property "PdfPassword" (type boolean, access RW, default false)
	
	public boolean getPdfPassword()
	{
		return _pdfPassword;
	}

	public void setPdfPassword(boolean value)
	{
		_pdfPassword = value;
	}

    // Property "generateDetails" (type boolean, access RW, default false)
	
	public boolean getGenerateDetails()
	{
		return _generateDetails;
	}

	public void setGenerateDetails(boolean value)
	{
		_generateDetails = value;
	}

	
    // Property "mergePdfs" (type boolean, access RW, default false)
	
	public boolean getMergePdfs()
	{
		return _mergePdfs;
	}

	public void setMergePdfs(boolean value)
	{
		_mergePdfs = value;
	}



//#endregion
}
