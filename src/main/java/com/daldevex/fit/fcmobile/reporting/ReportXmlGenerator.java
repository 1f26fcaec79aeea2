/*
 * Builds an XML document describing one fiber inspection, which a report template turns into an
 * HTML or PDF report. The constructor or setInspectionResult fills the shared fields first: the
 * chosen profile, the evaluation result, the user info and the aux properties. generate then
 * writes these elements in order under an InspectionReport root: localized labels, header fields,
 * JSON metadata, pass/fail summary, per-zone results, analysis text, base64 images and power
 * readings. The helpers write straight into the one XmlTextWriter, so the order of their calls is
 * the element order in the output. Analysis text is collected in a StringBuilder while the zones
 * are written and is emitted as a single element afterwards.
 */
package com.daldevex.fit.fcmobile.reporting;

import android.graphics.Bitmap;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.Bootstrapper;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.graphix.FrameworkTypeMappers;
import com.daldevex.fit.fcmobile.graphix.GraphicOverlay;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.inspection.FailureTextProvider;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.profiles.InspectionZone;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.ui.adapter.RStringResolver;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;
import com.daldevex.fit.sst.mcosst.MCOSSTSerializer;
import com.daldevex.fit.usbpowermeter.OPMRecord;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportXmlGenerator
{
	// Maximum logo dimensions.
	protected static final int MAX_LOGO_WIDTH = 120;
	protected static final int MAX_LOGO_HEIGHT = 90;
	
    // DISPLAY VALUES FOR MICRON
    protected static final String UNICODE_MICRON = "\u00b5m";
    protected static final String UNICODE_MICRON2 = "\u00b5m\u00b2";
    
    // Character codes for the html template
    protected static final String HTML_MICRON = "&#181;m";
    protected static final String HTML_MICRON2 = "&#181;m&#178;";
    
    /**
     * A CSS declaration that hides an element. It is written as the value of the Hide* elements
     * when a section should be hidden, and an empty string is written when it should show.
     */
    protected static final String HIDE_ELEMENT = "display:none;";
	/**
	 * 2-D array containing the required localizations for this generator. In each element
	 * the first string is the string resource lookup key and the second is the element
	 * name to use in the generated XML document.
	 */
	protected static final String[][] _LocalizeLabels =
	{
		{"Report/Fiber Inspection", "LBL_FIBER_INSPECTION"},
		{"Report/Inspection Date", "LBL_INSPECTION_DATE"},
		{"Report/Company Name", "LBL_COMPANY_NAME"},
		{"Report/Company Location", "LBL_COMPANY_LOCATION"},
		{"Report/Operator", "LBL_OPERATOR"},
		{"Report/OperatorID", "LBL_OPERATOR_ID"},
		{"Report/Fiber Information", "LBL_FIBER_INFORMATION"},
		{"Report/File Name", "LBL_FILE_NAME"},
		{"Report/Fiber Type", "LBL_FIBER_TYPE"},
		{"Report/Job ID", "LBL_JOB_NO"},
		{"Report/Cable ID", "LBL_CABLE_NO"},
		{"Report/Connector ID", "LBL_CONNECTOR_NO"},
		{"Report/Fiber ID", "LBL_FIBER_ID"},
		{"Report/GPS", "LBL_GPS"},
		{"Report/Comments", "LBL_COMMENTS"},
		{"Report/Inspection Summary", "LBL_INSPECTION_SUMMARY"},
		{"Report/ProfileName", "LBL_PROFILE_NAME"},
		{"Report/Zone", "LBL_ZONE"},
		{"Report/Defects", "LBL_DEFECTS"},
		{"Report/Contamination", "LBL_CONTAMINATION"},
		{"Report/Pit/Chips", "LBL_PIT_CHIPS"},
		{"Report/Scratches", "LBL_SCRATCHES"},
		{"Report/Power Measurement", "LBL_POWER_MEASUREMENT"},
		{"Report/Level", "LBL_LEVEL"},
		{"Report/Unit", "LBL_UNIT"},
		{"Report/Wavelength", "LBL_WAVELENGTH"},
		{"Report/Frequency", "LBL_FREQUENCY"},
		{"Report/Notes", "LBL_NOTES"},
		{"Report/Low Magnification", "LBL_LOW_MAG"},
		{"Report/High Magnification", "LBL_HIGH_MAG"},
		{"Report/Show Overlays", "LBL_SHOW_OVERLAYS1"},
		{"Report/Show Overlays", "LBL_SHOW_OVERLAYS2"},
		{"Report/Scratch View", "LBL_SCRATCH_VIEW"},
		{"Report/Analysis Details", "LBL_ANALYSIS_DETAILS"},
		{"Report/Page #", "LBL_PAGE_NO"},
        {"AboutCopyright", "LBL_COPYRIGHT"},
        {"PASS", "LBL_PASS"},
        {"FAIL", "LBL_FAIL"},
        {"Report/Title", "LBL_TITLE"},
        {"Report/Fiber", "LBL_FIBER"},
        {"Report/ViewDetails", "LBL_VIEW_DETAILS"},
        {"Report/Result", "LBL_RESULT"},
        {"Report/Limit", "LBL_LIMIT"},
        
        {"Report/PONFiberId", "LBL_PONFIBERID"},
        {"Report/PONWLen", "LBL_PONWLEN"},
        {"Report/PONPow", "LBL_PONDBM"},
        {"Report/PONWatt", "LBL_PONPOW"},
        {"Report/PONPowdB", "LBL_PONDB"},
        {"Report/PONRef", "LBL_PONREF"},
        {"Report/PONAuto", "LBL_PONAUTO"},
        {"Report/PONTone", "LBL_PONTONE"},
        {"Report/PONTimestamp", "LBL_PONTIMESTAMP"},
        {"Report/PONHeading", "LBL_PONMEASUREMENT"}
	};
	
	/**
	 * Shared state, set by setInspectionResult and read by every generator method; _gps alone is
	 * filled later, by generate.
	 */
	protected CombinedInspectionResult _inspResult;
	protected IUserInfo _userInfo;
	protected String _fiberName;
	protected String _reportName;
	protected String _gps;
	protected ReportFormat _format;
	protected String _checksum;
	protected EvaluationResult _evalResult;
	protected FieldSeparator _fieldSeparator;
	protected InspectionProfile _profile;
	protected boolean _isAdvancedProfile;
	protected IPropertyMap _auxInfo;
	
	/**
	 * Delegates with a null aux map, which setInspectionResult replaces with an empty PropertyMap.
	 */
	public ReportXmlGenerator(CombinedInspectionResult inspResult,
		IUserInfo userInfo,
		String fileName,
		ReportFormat format,
		FieldSeparator fieldSep,
        String checksum)
	{
        this(inspResult, userInfo, fileName, format, fieldSep, checksum, null);
	}
	
    public ReportXmlGenerator(CombinedInspectionResult inspResult,
        IUserInfo userInfo,
        String fileName,
        ReportFormat format,
        FieldSeparator fieldSep,
        String checksum,
        IPropertyMap auxInfo)
    {
        setInspectionResult(inspResult, userInfo, fileName, format, fieldSep, checksum, auxInfo);
    }

    /**
     * Resets every field except _gps, so one generator can be reused for another result before
     * calling generate again.
     */
    public void setInspectionResult(CombinedInspectionResult inspResult,
        IUserInfo userInfo,
        String fileName,
        ReportFormat format,
        FieldSeparator fieldSep,
        String checksum,
        IPropertyMap auxInfo)
    {
        _inspResult = inspResult;
        _userInfo = userInfo;
        _format = format;
        _reportName = fileName;
        _checksum = checksum;
        _fieldSeparator = fieldSep;
        // inspResult must be non-null, since it is dereferenced here with no check.
        _fiberName = inspResult.FiberName;
        // The profile comes from the low magnification result first, then the high one. The
        // evaluation below uses a different order: combined, then high, then low.
        if(_inspResult.LowMagResult != null)
            _profile = _inspResult.LowMagResult.Profile;
        else if(_inspResult.HighMagResult != null)
            _profile = _inspResult.HighMagResult.Profile;
        // Computed once here so that generate and GenerateZones agree on whether the dirt and chip
        // columns are shown.
        _isAdvancedProfile = ReportXmlGenerator.IsProfileAdvanced(_profile);
        
        if(_inspResult.CombinedEvaluation != null)
            _evalResult = _inspResult.CombinedEvaluation;
        else if(_inspResult.HighMagResult != null)
            _evalResult = _inspResult.HighMagResult.Evaluation;
        else if(_inspResult.LowMagResult != null)
            _evalResult = _inspResult.LowMagResult.Evaluation;
        
        _auxInfo = auxInfo;
        
        // An empty map stands in for a missing aux map, so writeReportMetadata always receives a
        // map.
        if(_auxInfo == null)
            _auxInfo = new PropertyMap();
    }
	
	/**
	 * Produces the full report XML as a string. The writer is sequential, so each helper below
	 * must run in this order for its elements to land in the expected place.
	 */
	public String generate()
	{
		// Get the report metadata in JSON form.
	    IPropertyMap reportData = InspectionReport.writeReportMetadata(_userInfo, _fieldSeparator, _inspResult, _checksum, _profile, _auxInfo);
		
        // Get the GPS string.
        _gps = reportData.hasProperty("GPSLocation") ? reportData.getString("GPSLocation") : null;
		
        // Create our XML document and the XML text writer.
        StringWriter xmlOut = new StringWriter();
        // All output goes to an in-memory StringWriter; nothing is written to disk here.
        XmlTextWriter writer = new XmlTextWriter(xmlOut);
        writer.WriteStartElement("InspectionReport");
        
        // Set the font to use.
        writer.WriteElementString("Font", "\"Segoe UI\"");
        
        // Insert localized versions of all control labels.
        GenerateLocalizedLabels(writer);
        
        // Insert header information for the report.
        GenerateHeaderInformation(writer);
        
        // Write the report metadata into the XML document.
        StringBuilder jsonSb = new StringBuilder();
        // The same metadata map is embedded as JSON text inside the XML, alongside the individual
        // elements.
        SSTUtils.writeJSON(reportData, jsonSb, false);
        writer.WriteElementString("JSONData", jsonSb.toString());
        
        // Insert main inspection summary.
        writer.WriteElementString("HideForPDF", _format == ReportFormat.PDF ? HIDE_ELEMENT : "");
        writer.WriteElementString("HideHeading", _format == ReportFormat.HTML ? HIDE_ELEMENT : "");
        
        // The overall colour, text and boolean all come from _evalResult.PassesAll, so _evalResult
        // must be non-null by this point.
        writer.WriteElementString("LargePassFailColor", _evalResult.PassesAll ? "#33A544" : "#FF0000");
        writer.WriteElementString("PassFail", _evalResult.PassesAll ? localize("PASS") : localize("FAIL"));
        writer.WriteElementString("Result", _evalResult.PassesAll ? "true" : "false");
        writer.WriteElementString("ProfileName", _profile.Name);
        writer.WriteElementString("PageNumber", "1");
        // Non-advanced profiles hide the extra dirt and chip cells. The same flag is written per
        // zone in GenerateZones.
        writer.WriteElementString("HideCell", _isAdvancedProfile ? "" : HIDE_ELEMENT);
        
        // Insert zone by zone details.
        StringBuilder analysisDetails = new StringBuilder();
        // GenerateZones writes the Zones element and fills analysisDetails as it goes. The text is
        // written only after Zones closes, because an element cannot be written in the middle of
        // another.
        GenerateZones(writer, analysisDetails);
        writer.WriteElementString("AnalysisDetails", analysisDetails.toString());

        // Embed all of the base64 images into the report.
        BuildBase64Images(writer);
        
        // insert power data
        if (_inspResult.LinkedOPMReadings.size() > 0)
        {
           // The power table appears only when at least one linked reading exists; an empty list
           // writes HideOPMTable instead.
           GeneratePowerReadings(writer);	
        }
        else {
        	writer.WriteElementString("HideOPMTable", HIDE_ELEMENT);
        }
        
        // The PON table is always hidden.
        writer.WriteElementString("HidePONTable", HIDE_ELEMENT);
        
        // Closes the InspectionReport root. Flush pushes any buffered text into xmlOut before it
        // is read.
        writer.WriteEndElement();
        writer.Flush();
        
        return xmlOut.toString();
	}
	
	/**
	 * Get the evaluation result for the specified inspection result. This
	 * will prefer the combined evaluation but will fall back on the high or
	 * low magnification evaluations if necessary.
	 * @param result Result
	 * @return Evaluation, or null if none are available
	 */
	protected EvaluationResult GetEvaluationResult(CombinedInspectionResult result)
	{
		// Same preference order as setInspectionResult: combined, then high magnification, then
		// low magnification.
		EvaluationResult evalResult = null;
		if(result.CombinedEvaluation != null)
			evalResult = result.CombinedEvaluation;
		else if(result.HighMagResult != null)
			evalResult = result.HighMagResult.Evaluation;
		else if(result.LowMagResult != null)
			evalResult = result.LowMagResult.Evaluation;
        return evalResult;
	}
	
	/**
	 * Generate XML output for the linked power meter readings.
	 * @param writer
	 */
	protected void GeneratePowerReadings(XmlTextWriter writer)
	{
		// Wraps one PowerReading per non-null record, followed by an optional overall Result.
		writer.WriteStartElement("PowerReadings");
		// Assume that we pass by default. We'll flip to a fail 
    	// if testing indicates otherwise.
		boolean passes = true;
        // Set only when at least one reading carries a pass flag. Readings without a limit do not
        // affect the overall result.
        boolean containsOPMPFData = false;
        if (_inspResult.LinkedOPMReadings.size() > 0)
        {        	
        	// Format the measurement decimal places
        	DecimalFormat df = new DecimalFormat("#.00");
        	
            for (OPMRecord curReading : _inspResult.LinkedOPMReadings)
            {
            	// Null entries in the list are skipped and produce no element.
            	if (curReading != null)
            	{
	            	// Write the data out.
	                writer.WriteStartElement("PowerReading");
	                // Reference mode readings are relative, hence dB; absolute readings are dBm.
	                writer.WriteElementString("Units", curReading.getIsRefMode() ? "dB" : "dBm");
	                // The "#.00" pattern keeps two decimals and drops a lone leading zero, e.g.
	                // -12.3456 gives "-12.35" and 0.5 gives ".50".
	                writer.WriteElementString("Level", df.format(curReading.getReading()));
	                writer.WriteElementString("Wave", String.valueOf(curReading.getWavelength()));
	                writer.WriteElementString("Freq", FormatFrequency(curReading.Frequency));
	                
	                // If the reading has pass/limit flags, include those in the output.
	                if (curReading.getPass() != null)
	                {
	                    writer.WriteElementString("Limit", df.format(curReading.getLimit()));
	                    writer.WriteElementString("PassFailColor",
	                        ((boolean)curReading.getPass()) ? "#0000FF" : "#FF0000");
	                    writer.WriteElementString("Result",
	                        ((boolean)curReading.getPass()) ? localize("PASS") : localize("FAIL"));
	                    
	                    // Set the flag so that we reflect failures properly on exit.
	                    if(!curReading.getPass())
	                    {
	                    	passes = false;
	                    }
	                    containsOPMPFData = true;
	                }
	                
	                writer.WriteElementString("Notes", (curReading.Notes != null) ? curReading.Notes : "");
	                writer.WriteEndElement();
            	}
            }
        }
        // Overall result over the flagged readings. For example, readings of pass, fail and
        // unflagged give FAIL, while readings of pass and unflagged give PASS.
        if (containsOPMPFData){
        	writer.WriteElementString("Result", passes ? localize("PASS") : localize("FAIL"));
        }
        writer.WriteEndElement();
	}
	
	/**
	 * Format a frequency value
	 * @param freq Frequency, in Hz
	 * @return Formatted string
	 */
	protected String FormatFrequency(int freq)
	{
	    // Returns "" for zero or negative values. 270 and 330 are shown in Hz; every other
	    // positive value is divided by 1000, e.g. 2000 becomes "2.0 kHz" and 1500 becomes "1.5
	    // kHz".
	    String val = "";
	    if(freq > 0)
	    {
	        if(freq == 270 || freq == 330)
	            val = String.valueOf(freq) + " Hz";
	        else
	            val = String.valueOf(freq / 1000.0) + " kHz";
	    }
	    return val;
	}

	/**
	 * Writes a Labels element holding one child per _LocalizeLabels entry, in table order. Two
	 * entries may share a lookup key, as the overlay labels do, because the element names differ.
	 */
	protected static void GenerateLocalizedLabels(XmlTextWriter writer)
	{
		String elem;
		String value;
		
		writer.WriteStartElement("Labels");
		try
		{
		    for(int i = 0; i < _LocalizeLabels.length; i++)
		    {
		    	elem = _LocalizeLabels[i][1];
		        value = _LocalizeLabels[i][0];
		        
		        // Special case for the copyright string.
		        // It takes an int arg for the current year.
		        if(value.equals("AboutCopyright"))
		        {
		            value = String.format(localize(value), Calendar.getInstance().get(Calendar.YEAR));
		        }
		        else
		        {
		        	value = localize(value);
		        }
		        writer.WriteElementString(elem, value); //$NON-NLS-1$
	
		    }
		    
		    // The extra tray/slot label is added when either the config key or the build constant
		    // is set; the same test guards TraySlot in the header.
		    if(FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false) || Bootstrapper.IS_ATT_EDITION)
		    {
		        writer.WriteElementString("LBL_TRAY_SLOT", "Tray/Slot"); //$NON-NLS-1$ //$NON-NLS-2$
		    }
		}
		catch(Exception err)
		{
			// Any failure while looking up labels is rethrown unchecked, which aborts generate.
			throw new RuntimeException(err);
		}
	    writer.WriteEndElement();
	}
	
	protected void GenerateHeaderInformation(XmlTextWriter writer)
	{
	    // TimeStampUTC is treated as epoch milliseconds and formatted with the default locale's
	    // short date/time style.
	    writer.WriteElementString("Date", DateFormat.getInstance().format(new Date(_inspResult.TimeStampUTC)));
	    
	    writer.WriteElementString("CompanyName", _userInfo.getCompany());
	    writer.WriteElementString("CompanyLocation", _userInfo.getLocation());
	    writer.WriteElementString("CompanyOperator", _userInfo.getOperator());
	    writer.WriteElementString("CompanyOperatorId", _userInfo.getOperatorID());
	    
	    writer.WriteElementString("FileName", _reportName);
	    writer.WriteElementString("FiberType", _profile.FiberType.getDisplayName());
	    writer.WriteElementString("JobNo", _userInfo.getJobID());
	    writer.WriteElementString("CableId", _userInfo.getCableID());
	    writer.WriteElementString("ConnectorNo", _userInfo.getConnectorID());
	    // The fiber ID is rendered with the configured field separator between its parts.
	    writer.WriteElementString("FiberId", _userInfo.getFiberID().toString(_fieldSeparator));
	    
	    String gps = "";
	    // No GPS value, the "NA,NA,NA" placeholder, or an imported image all leave the GPS element
	    // empty.
	    if(_gps != null)
	    {
	        boolean imported = false;
	        // An imported image was not taken at this location, so 
	        // don't show a link to it.
	        if(_inspResult.AuxInfoPersistent.HasProperty("Imported"))
	            imported = _inspResult.AuxInfoPersistent.GetBoolean("Imported");
	        if(_gps.equals("NA,NA,NA") || imported)
	            gps = "";
	        else
	        {
	            // Link the latitude and longitude as a geo: URI.
	            String[] gpsTokens = _gps.split(",");
	            // Expects at least two comma-separated tokens; only latitude and longitude are
	            // used, and any third token is dropped.
	            String lat = gpsTokens[0];
	            String lon = gpsTokens[1];
	            // Positional arguments reuse each value twice. For example, "45.5,-73.6,30"
	            // becomes a geo:45.5,-73.6 link with the text "45.5, -73.6".
	            gps = String.format("<a href=\"geo:%1$s,%2$s\">%1$s, %2$s</a>", lat, lon); //$NON-NLS-1$
	        }
	    }
	    writer.WriteElementString("GPS", gps);
	    
	    if(FCMobileApp.getConfig().getBoolean(Bootstrapper.IS_ATT_EDITION_KEY, false) || Bootstrapper.IS_ATT_EDITION)
	    {
	        // Prefer the user's tray/slot, falling back on the persisted one.
	        if(!Utils.IsNullOrEmpty(_userInfo.getTraySlot()))
	        {
	            writer.WriteElementString("TraySlot", _userInfo.getTraySlot());
	        }
	        else if(_inspResult.AuxInfoPersistent.HasProperty("TraySlot"))
	        {
	            writer.WriteElementString("TraySlot", _inspResult.AuxInfoPersistent.GetString("TraySlot"));
	        }
	    }
	    
	    // Both comment strings are trimmed to empty, so null or blank input adds nothing. The
	    // <br/> separator is added only when both are non-blank.
	    String jobComments = StringUtils.trimToEmpty(_userInfo.getJobComments());
	    String testComments = StringUtils.trimToEmpty(_userInfo.getTestComments());
	    if (StringUtils.isNotBlank(jobComments) && StringUtils.isNotBlank(testComments))
	    {
	    	 jobComments += "<br/>";
	    }
	    writer.WriteElementString("Comments", jobComments + testComments);
	}

	/**
	 * Returns true as soon as any zone sets a dirt or chip limit, or the defect area sum limit. A
	 * limit counts as set when it is a maximum below the type's MAX_VALUE or a minimum above 0. A
	 * profile with no zones gives false.
	 */
	protected static boolean IsProfileAdvanced(InspectionProfile profile)
	{
	    boolean advanced = false;
	    
	    for(int i = 0; i < profile.InspectionCriteria.Zones.size(); i++)
	    {
	        InspectionZone zone = profile.InspectionCriteria.Zones.get(i);
	        // The |= chain tests every field of the current zone; the break below then skips the
	        // remaining zones once one zone qualifies.
	        advanced |= zone.MaximumDefectAreaSum < Double.MAX_VALUE;
	        
	        advanced |= zone.MaximumDirtArea < Double.MAX_VALUE;
	        advanced |= zone.MaximumDirtAreaSum < Double.MAX_VALUE;
	        advanced |= zone.MaximumDirtDiameter < Double.MAX_VALUE;
	        advanced |= zone.MaximumDirtDiameterSum < Double.MAX_VALUE;
	        advanced |= zone.MaximumNumDirtParticles < Integer.MAX_VALUE;
	        advanced |= zone.MinimumDirtArea > 0;
	        advanced |= zone.MinimumDirtDiameter > 0;
	        
	        advanced |= zone.MaximumChipArea < Double.MAX_VALUE;
	        advanced |= zone.MaximumChipAreaSum < Double.MAX_VALUE;
	        advanced |= zone.MaximumChipDiameter < Double.MAX_VALUE;
	        advanced |= zone.MaximumChipDiameterSum < Double.MAX_VALUE;
	        advanced |= zone.MaximumChipRadialExtent < Double.MAX_VALUE;
	        advanced |= zone.MaximumChipRadialExtentSum < Double.MAX_VALUE;
	        advanced |= zone.MaximumNumChipParticles < Integer.MAX_VALUE;
	        advanced |= zone.MinimumChipArea > 0;
	        advanced |= zone.MinimumChipDiameter > 0;
	        advanced |= zone.MinimumChipRadialExtent > 0;
	        if(advanced)
	            break;
	    }
	    
	    return advanced;
	}
	
	protected void GenerateZones(XmlTextWriter writer, StringBuilder analysisDetails)
	{
		writer.WriteStartElement("Zones");
		// Zones of the profile and of _evalResult are paired by index, so the evaluation list must
		// have at least as many entries as the profile, or get throws.
		for(int i = 0; i < _profile.InspectionCriteria.Zones.size(); i++)
		{
		    writer.WriteStartElement("Zone");
		    
		    ZoneEvaluationResult zoneResult = _evalResult.Zones.get(i);
		    InspectionZone zoneProfile = _profile.InspectionCriteria.Zones.get(i);
		    
		    writer.WriteElementString("ZoneName", zoneResult.Name);
	
		    writer.WriteElementString("ZoneInner", Double.toString(zoneProfile.InnerDiameter));
		    writer.WriteElementString("ZoneOuter", Double.toString(zoneProfile.OuterDiameter));
		    
		    writer.WriteElementString("DefectsPassFailColor",
		        zoneResult.PassesDefects ? "#0000FF" : "#FF0000");
		    // PASS and FAIL are localized once per zone and reused for every category in that
		    // zone.
		    String pass = localize("PASS");
		    String fail = localize("FAIL");
		    writer.WriteElementString("DefectsResult",
		        zoneResult.PassesDefects ? pass : fail);
	
		    // Dirt and chip results are written only for advanced profiles, but HideCell is
		    // written for every zone so the template can hide those cells.
		    if(_isAdvancedProfile)
		    {
		        writer.WriteElementString("ContaminationPassFailColor",
		            zoneResult.PassesDirt ? "#0000FF" : "#FF0000");
		        writer.WriteElementString("ContaminationResult",
		            zoneResult.PassesDirt ? pass : fail);
		        writer.WriteElementString("PitChipPassFailColor",
		            zoneResult.PassesChips ? "#0000FF" : "#FF0000");
		        writer.WriteElementString("PitChipResult",
		            zoneResult.PassesChips ? pass : fail);
		    }
		    writer.WriteElementString("HideCell", _isAdvancedProfile ? "" : HIDE_ELEMENT);
		    
		    writer.WriteElementString("ScratchPassFailColor",
		        zoneResult.PassesScratches ? "#0000FF" : "#FF0000");
		    writer.WriteElementString("ScratchResult",
		        zoneResult.PassesScratches ? pass : fail);
		    
		    
		    // Appends this zone's failure sentence, if any, to the shared analysis text.
		    BuildAnalysisDetails(_profile, analysisDetails, _isAdvancedProfile, zoneResult, zoneProfile);
		    writer.WriteEndElement();
		}
		
		// The core saturation and epoxy ring text follows all zone lines, once per report rather
		// than per zone.
		BuildCoreSaturationEpoxyRingDetails(_inspResult, _profile, analysisDetails);
		
		writer.WriteEndElement();
	}
	
	/**
	 * Build the embedded images of the inspection results.
	 * @param writer Writer to generate XML with
	 */
	private void BuildBase64Images(XmlTextWriter writer)
	{
	    // Include base64 of the flattened images.
	    Bitmap flattenedImage;
	    // HTML output gets the raw image, the flattened image and the serialized overlay for each
	    // magnification; any other format gets only the flattened image. Low magnification is
	    // written before high.
	    if(_inspResult.LowMagResult != null)
	    {
	        // For HTML, also embed the raw image and the overlay.
	        if(_format == ReportFormat.HTML)
	        {
	            WriteImageToBase64Xml(writer, _inspResult.LowMagResult.Image.Image, "LowMagImageBase64");
	        }
	        
	        // Flattens the image with its overlay, requesting a size of 320 by 240, into the image
	        // embedded in every format.
	        flattenedImage = FCProImage.Flatten(_inspResult.LowMagResult.Image, 320, 240);
	        WriteImageToBase64Xml(writer, flattenedImage, "LowMagImageWithOverlayBase64");

	        if(_format == ReportFormat.HTML)
	        {
	            WriteOverlayToBase64Xml(_inspResult.LowMagResult.Image.Overlay, writer, "LowMagOverlayBase64");
	        }
	    }
	    if(_inspResult.HighMagResult != null)
	    {
            if(_format == ReportFormat.HTML)
            {
                WriteImageToBase64Xml(writer, _inspResult.HighMagResult.Image.Image, "HighMagImageBase64");
            }
            
            flattenedImage = FCProImage.Flatten(_inspResult.HighMagResult.Image, 320, 240);
            WriteImageToBase64Xml(writer, flattenedImage, "HighMagImageWithOverlayBase64");
	        
            if(_format == ReportFormat.HTML)
	        {
                 WriteOverlayToBase64Xml(_inspResult.HighMagResult.Image.Overlay, writer, "HighMagOverlayBase64");
	        }
	    }	
	}
	
	/**
	 * Write an image to XML as a base 64 string
	 * @param writer Writer to write XML elements to
	 * @param image Image to convert
	 * @param elemName Name of the XML element to store image in
	 */
	protected static void WriteImageToBase64Xml(XmlTextWriter writer, Bitmap image, String elemName)
	{
	    // The stream starts at 1024 bytes and grows as needed. PNG ignores the quality value of
	    // 100, since the format is lossless.
	    ByteArrayOutputStream pngOut = new ByteArrayOutputStream(1024);
	
	    // Save the image to PNG format so that we get transparency.
	    image.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
	    
	    byte[] data = pngOut.toByteArray();
	    writer.WriteStartElement(elemName);
	    writer.WriteBase64(data, 0, data.length);
	    writer.WriteEndElement();
	}

	private static void WriteOverlayToBase64Xml(GraphicOverlay overlay,
	    XmlTextWriter writer, String elemName)
	{
	    // The overlay is serialized with the framework type mappers and stored as compressed
	    // base64 JSON, not as an image.
	    MCOSSTSerializer ser = new MCOSSTSerializer();
	    ser.Serialize(overlay, FrameworkTypeMappers.Mappers);
	    writer.WriteElementString(elemName, ser.GetCompressedBase64JSON());
	}

	private void BuildAnalysisDetails(InspectionProfile profile, StringBuilder sb, boolean profIsAdvanced, ZoneEvaluationResult zoneResult, InspectionZone zoneProfile) 
	{
	    // A local builder is used so that only a zone with a defect or scratch failure appends
	    // anything to sb.
	    StringBuilder analysisDetails = new StringBuilder();
	    List<String> reasons;
	    // Zones without a result mask produce no detail text at all.
	    if(zoneResult.UsesZoneResultMask)
	    {
	        // Put together the detailed reasons for failure at the sub-element detail level.
	        if(!zoneResult.PassesAll)
	        {
	            // The zone name prefix is added only when the zone fails something.
	            analysisDetails.append(String.format(Locale.US, "%s: ", zoneProfile.Name));
	            
	        }
	        if(!zoneResult.PassesDefects)
	        {
	            // CorrectMinimums is called on the zone before each set of failure text is
	            // requested.
	            zoneProfile.CorrectMinimums();
                
	            reasons = FailureTextProvider.GetDefects(zoneProfile, zoneResult);
	                
                if (reasons.size() > 0)
                {
                    // Each non-empty group starts with its upper-cased localized heading in bold,
                    // followed by reasons that each end in ", ".
                    analysisDetails.append(String.format(Locale.US, "<strong>[%s]</strong> ",  localize("Report/Defects").toUpperCase()));
                }
	            
	            for(String curReason : reasons)
	            {
	                analysisDetails.append(curReason);
	                analysisDetails.append(", ");
	            }
	            // Pit/chip and contamination reasons are listed only for advanced profiles, and
	            // only inside the defect failure branch.
	            if(profIsAdvanced)
	            {
	                reasons = FailureTextProvider.GetPitsAndChips(zoneProfile, zoneResult);
	                if (reasons.size() > 0)
	                {
	                    analysisDetails.append(String.format(Locale.US, "<strong>[%s]</strong> ",  localize("Report/Pit/Chips").toUpperCase()));
	                }
	                for(String curReason : reasons)
	                {
	                    analysisDetails.append(curReason);
	                    analysisDetails.append(", ");
	                }
	                reasons = FailureTextProvider.GetContamination(zoneProfile, zoneResult);
	                if (reasons.size() > 0)
	                {
	                    analysisDetails.append(String.format(Locale.US, "<strong>[%s]</strong> ",  localize("Report/Contamination").toUpperCase()));
	                }
	                for(String curReason : reasons)
	                {
	                    analysisDetails.append(curReason);
	                    analysisDetails.append(", ");
	                }
	            }
	        }
	        if(!zoneResult.PassesScratches)
	        {
                zoneProfile.CorrectMinimums();
                
                reasons = FailureTextProvider.GetScratches(zoneProfile, zoneResult);
                if (reasons.size() > 0)
                {
                    analysisDetails.append(String.format(Locale.US, "<strong>[%s]</strong> ",  localize("Report/Scratches").toUpperCase()));
                }
	            for(String curReason : reasons)
	            {
	                analysisDetails.append(curReason);
	                analysisDetails.append(", ");
	            }
	        }
	        
	        // Trim the trailing delimiter and terminate the sentence.
	        if((!zoneResult.PassesDefects || !zoneResult.PassesScratches))
	        {
                // The length guard keeps substring from failing on a string shorter than two
                // characters. For example, "Core: <strong>[SCRATCHES]</strong> 2 scratches, "
                // becomes "Core: <strong>[SCRATCHES]</strong> 2 scratches.<br/>".
                if (analysisDetails.length() > 1 && analysisDetails.substring(analysisDetails.length()-2).equals(", "))
                {
                    analysisDetails.setLength(analysisDetails.length() - 2);
                }

	            if (analysisDetails.length() > 0)
	            {
	                analysisDetails.append(".<br/>");
	            }
	            
	            // The µm² replacement must run before the µm one, because µm is a prefix of µm²
	            // and would otherwise leave the ² unconverted.
	            sb.append(analysisDetails.toString().replace(UNICODE_MICRON2, HTML_MICRON2).replace(UNICODE_MICRON, HTML_MICRON));
	        }
	    }
	}

	private void BuildCoreSaturationEpoxyRingDetails(CombinedInspectionResult result, InspectionProfile profile, StringBuilder sb)
	{
	    // Each piece of failure text is appended only when non-empty; the core saturation sentence
	    // ends in a line break and the epoxy ring sentence does not.
	    String failureText = FailureTextProvider.GetCoreSaturationFailure(result.CombinedEvaluation, profile.InspectionCriteria);
	    if(failureText.length() > 0)
	    {
	        sb.append(failureText + ".<br/>");
	    }
	    failureText = FailureTextProvider.GetEpoxyRingGapFailure(result.CombinedEvaluation, profile.InspectionCriteria);
	    if(failureText.length() > 0)
	    {
	        sb.append(failureText + ".");
	    }
	}
	/**
	 * Every label and pass/fail text in the report goes through this lookup.
	 */
	protected static String localize(String key)
	{
	    return RStringResolver.getLocalized(key);
	}
}
