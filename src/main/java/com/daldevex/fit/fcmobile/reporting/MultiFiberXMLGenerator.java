/*
 * Builds the XML source for a multi-fiber summary: labels, header, group metadata as JSON, and a
 * Fibers element with one Fiber per stored index. For each evaluated result it calls
 * setInspectionResult, so the inherited zone and power-reading writers output that fiber's data.
 * Results are pulled from ReportManager one at a time and released after use. Page breaks are
 * estimated from a running height total.
 */
package com.daldevex.fit.fcmobile.reporting;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MultiFiberXMLGenerator extends ReportXmlGenerator
{

	/**
	 * Supplies the indices, counts and results for both passes, and is also handed to the group
	 * metadata writer.
	 */
	public InspectionResultCollection ReportManager;

	/**
	 * The first entry also goes to the base constructor. After that, one entry is consumed per
	 * evaluated fiber in ascending index order.
	 */
	public List<IUserInfo> UserInfos;
	public String ReportFolder;

	public MultiFiberXMLGenerator(CombinedInspectionResult inspResult, List<IUserInfo> userInfos, String fileName, ReportFormat newReportFormat, FieldSeparator sep, String reportChecksum, IPropertyMap auxInfo)
	{
		super(inspResult, userInfos.get(0), fileName, newReportFormat, sep, reportChecksum, auxInfo);
		this.UserInfos = userInfos;
	}

	/**
	 * firstResult only supplies the starting profile. reportName, stripped of its extension, and
	 * reportFolder are used to choose each fiber's detail file name.
	 */
	public StringWriter CreateXMLReportSource(CombinedInspectionResult firstResult, String reportName, String reportFolder)
	{
		StringWriter stringWriter = new StringWriter();
		InspectionProfile profile = null;

		if (firstResult.LowMagResult != null)
			profile = firstResult.LowMagResult.Profile;
		else if (firstResult.HighMagResult != null)
			profile = firstResult.HighMagResult.Profile;

		String profileName = profile.Name;

		XmlTextWriter xmlWriter = new XmlTextWriter(stringWriter);

		xmlWriter.WriteStartElement("InspectionReport");

		// The quotes are part of the value so it can be used directly as a CSS font family.
		xmlWriter.WriteElementString("Font", "\"Segoe UI\"");

		// Generate translatable labels
		this.GenerateLocalizedLabels(xmlWriter);

		// Generate Header information
		this.GenerateHeaderInformation(xmlWriter);

		// Generate JSON data here
		IPropertyMap jsonRootMap = InspectionReport.writeGroupMetadata(this.UserInfos, this._fieldSeparator, ReportManager, this._checksum, this._profile, this._auxInfo);
		// The metadata map is serialized to a JSON string and embedded as the text of one element.
		StringBuilder sb = new StringBuilder();
		SSTUtils.writeJSON(jsonRootMap, sb, false);
		xmlWriter.WriteElementString("JSONData", sb.toString());

		// Generate hidden report flag
		xmlWriter.WriteElementString("HideForPDF", this._format == ReportFormat.PDF ? "display:none;" : "");

		// Generate heading flag
		xmlWriter.WriteElementString("HideHeading", this._format == ReportFormat.HTML ? "display:none;" : "");

		// Generate format for events to work
		xmlWriter.WriteElementString("ReportFormat", this._format.toString());

		StringBuilder sb2 = new StringBuilder();
		// Generate page breaks for multi-fiber reports
		int pageNumber = 1;

		// Heights are in abstract units, and a page is full at 5.5. The first page starts at 2 and
		// later pages at 0. With no power readings, the first page closes after 4 fibers
		// (2+1+1+1+1 = 6) and later pages after 6.
		final double OVERHEAD = 2;
		// Readings add one row height for up to three; above that, the integer division size()/3
		// is applied first. Seven readings give 7/3 = 2 rows, which adds 1.0.
		final double TABLE_ROW_HEIGHT = 0.5;
		final double PAGE_BREAK_MAX_HEIGHT = 5.5;

		double fiberHeight = OVERHEAD;

		int outputNumber = 1;
		ArrayList<String> bookmarkList = new ArrayList<String>();
		xmlWriter.WriteStartElement("Fibers");
		int totalCount = this._format == ReportFormat.HTML ? ReportManager.getCount() : (ReportManager.getCount() * 2) + 1;
		int resultIndex = 0;
		int evaluatedCount = 0;
		// A first pass counts evaluated results so the loop below knows which one closes the final
		// page. Each result is loaded and released again.
		for (int index : ReportManager.getIndices())
		{
			if (this.GetEvaluationResult(ReportManager.Get(index)) != null)
				evaluatedCount++;
			ReportManager.ClearCurrentItemResult();
		}
		for (int fiberNumber : ReportManager.getIndices())
		{
			// Every index gets a Fiber element, but results without an evaluation leave it empty
			// and do not advance the user-info position, page height or output count.
			xmlWriter.WriteStartElement("Fiber");
			CombinedInspectionResult inspResult = ReportManager.Get(fiberNumber);
			EvaluationResult inspectionResult = this.GetEvaluationResult(inspResult);
			if (inspectionResult != null)
			{
				if (inspResult.LowMagResult != null)
					profile = inspResult.LowMagResult.Profile;
				else if (inspResult.HighMagResult != null)
					profile = inspResult.HighMagResult.Profile;

				// Removes every occurrence of either extension, so "Run.html" becomes "Run".
				String cleanReportName = reportName.replace(".html", "").replace(".pdf", "");
				String newReportName;
				if (this._format == ReportFormat.HTML)
				{
					newReportName = Utils.getNextAvailableFileName(cleanReportName + " - " + inspResult.FiberName, reportFolder, ".html");
				}
				else
				{
					newReportName = Utils.getNextAvailableFileName(cleanReportName + " - " + inspResult.FiberName, reportFolder, ".pdf");
				}

				// Rebinds the inherited fields to this fiber, so the zone and power writers and
				// _userInfo below describe it.
				this.setInspectionResult(inspResult, this.UserInfos.get(resultIndex++), newReportName, this._format, this._fieldSeparator, this._checksum, this._auxInfo);

				// TimeStampUTC is taken as milliseconds since the epoch and formatted with the
				// default locale's short date and time style.
				xmlWriter.WriteElementString("InspectionDate", DateFormat.getInstance().format(new Date(this._inspResult.TimeStampUTC)));

				xmlWriter.WriteElementString("FIBER_NAME", inspResult.FiberName);
				xmlWriter.WriteElementString("DETAIL_FILE", newReportName);

				xmlWriter.WriteElementString("FIBER_NUMBER", String.valueOf(fiberNumber));
				xmlWriter.WriteElementString("FIBER_COMMENTS", this._userInfo.getTestComments());
				xmlWriter.WriteElementString("LargePassFailColor", inspectionResult.PassesAll ? "#33A544" : "#FF0000");
				xmlWriter.WriteElementString("PassFail", inspectionResult.PassesAll ? this.localize("PASS") : this.localize("FAIL"));
				// Written as lowercase "true" or "false", independent of the device locale.
				xmlWriter.WriteElementString("Result", String.valueOf(inspectionResult.PassesAll).toLowerCase(Locale.US));

				xmlWriter.WriteElementString("ProfileName", profile.Name);
				// The page on which this fiber appears.
				xmlWriter.WriteElementString("PageNumber", String.valueOf(pageNumber));

				if (IsProfileAdvanced(profile)){
					xmlWriter.WriteElementString("HideCell", "");
				}
				else{
					xmlWriter.WriteElementString("HideCell", "display:none;");
				}

				// A fresh builder for each fiber keeps one fiber's analysis text out of the next.
				sb2 = new StringBuilder();
				this.GenerateZones(xmlWriter, sb2);
				xmlWriter.WriteElementString("AnalysisDetails", sb2.toString());
				if (inspResult.LinkedOPMReadings.size() > 0)
				{
					this.GeneratePowerReadings(xmlWriter);
				}
				else
				{
					xmlWriter.WriteElementString("HideOPMTable", "display:none;");
				}
				// The high-magnification image is written only when a high-magnification result is
				// present, even when only a low-magnification result set the profile.
				if (inspResult.HighMagResult != null)
				{
					FCProImage fpi = inspResult.HighMagResult.Image;
					int pixelWidth = fpi.getWidth();
					int pixelHeight = fpi.getHeight();

					// The image is flattened at its full pixel size before being embedded as
					// base64.
					WriteImageToBase64Xml(xmlWriter, FCProImage.Flatten(fpi, pixelWidth, pixelHeight), "HighMagBase64");
				}

				// Now see if we're dealing with an OPM
				if (inspResult.LinkedOPMReadings.size() > 0)
				{
					// Add the height of the OPM table
					fiberHeight += inspResult.LinkedOPMReadings.size() <= 3 ? TABLE_ROW_HEIGHT : inspResult.LinkedOPMReadings.size() / 3 * TABLE_ROW_HEIGHT;
				}

				// Add the fiber's own height
				fiberHeight += 1.0;

				// Close the page when it is full or when this is the last result in the set
				if (fiberHeight >= PAGE_BREAK_MAX_HEIGHT || outputNumber == evaluatedCount)
				{
					// Marks the last fiber on a page. The last evaluated fiber always gets a
					// footer, even when its page is not full.
					xmlWriter.WriteElementString("SHOWFOOTER", "true");
					if (outputNumber != evaluatedCount)
					{
						// The final page gets a footer but no break after it.
						xmlWriter.WriteElementString("PAGEBREAK", "true");
					}
					pageNumber++;
					// Pages after the first start from 0 rather than OVERHEAD.
					fiberHeight = 0;
				}
				// Counts only evaluated fibers, matching evaluatedCount.
				outputNumber++;
			}
			xmlWriter.WriteEndElement();
			// Releases the result after each Fiber element, including results that were not
			// evaluated.
			ReportManager.ClearCurrentItemResult();
		}
		xmlWriter.WriteEndElement();
		// end REPORT
		xmlWriter.WriteEndElement();
		xmlWriter.Flush();
		stringWriter.flush();
		// Returned open; the caller reads it with toString.
		return stringWriter;
	}
}
