/*
 * Writes inspection reports as HTML or PDF files. The group overload takes a result collection and
 * builds summary XML with MultiFiberXMLGenerator, seeded from the highest-indexed result. It
 * writes that summary through the multi-fiber stylesheet or ReportPdfWriter, then calls the
 * single-result overload once per index to write each detail file from ReportXmlGenerator XML.
 * Both overloads pick the output name in the target directory from the format's extension. The
 * group overload disposes the collection in its finally block, so the collection is unusable once
 * it returns.
 */
package com.daldevex.fit.fcmobile.reporting;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.sst.IPropertyMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Builds inspection reports by turning report XML into HTML through XSLT stylesheets loaded from
 * the app assets, or into PDF through ReportPdfWriter.
 */
public class InspectionReportEngine
{
	/**
	 * Created once in the constructor; every HTML write compiles a fresh Transformer from it.
	 */
	private TransformerFactory _TFactory;

	/**
	 * Transform and file-open failures are rethrown as RuntimeException, and the stream is closed
	 * in finally. A close failure is only printed, so it cannot replace an exception already
	 * thrown by the transform.
	 */
	private void _writeToHTML(File file, String reportXml, String stylesheetPath)
	{
		Source xmlSource = new StreamSource(new StringReader(reportXml));

		FileOutputStream fos = null;
		try
		{
			// The stylesheet is compiled before the output stream is opened, so a missing or
			// invalid asset fails before the target file is created or truncated.
			Transformer transformer = getNewTransformer(stylesheetPath);
			fos = new FileOutputStream(file);
			Result outputTarget = new StreamResult(fos);
			transformer.transform(xmlSource, outputTarget);
		}
		catch (TransformerException er)
		{
			throw new RuntimeException(er);
		}
		catch (FileNotFoundException er)
		{
			// A file that cannot be opened is rethrown unchecked.
			throw new RuntimeException(er);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asset names handed to getNewTransformer; the summary page uses the multi-fiber one and each
	 * detail page uses the single-fiber one.
	 */
	private static final String SINGLE_FIBER_TEMPLATE = "single-fiber-report.xslt";
	private static final String MULTI_FIBER_TEMPLATE = "multi-fiber-report.xslt";

	private void _writeToPdf(File file, CombinedInspectionResult inspResult, IUserInfo userInfo, String fileName, String directory, FieldSeparator sep, ReportFormat newReportFormat, String reportChecksum, IPropertyMap auxInfo)
	{
		// The PDF is laid out from the same report XML the HTML template reads.
		ReportXmlGenerator xmlGenerator = new ReportXmlGenerator(inspResult, userInfo, fileName, newReportFormat, sep, reportChecksum, auxInfo);
		new ReportPdfWriter().write(file, xmlGenerator.generate());
	}

	/**
	 * Returns null when building the summary or any detail file throws, and the collection is
	 * disposed either way. Detail files are written only after the summary has been written.
	 */
	public File generate(InspectionResultCollection results, List<IUserInfo> userInfos, String fileName, String directory, FieldSeparator sep, ReportFormat newReportFormat, String reportChecksum, IPropertyMap auxInfo)
	{
		// Every format other than HTML gets the ".pdf" extension here.
		String fileExtension = newReportFormat == ReportFormat.HTML ? ".html" : ".pdf";
		// The chosen name, not the requested one, is passed to the generators, so names embedded
		// in the XML follow the file actually written.
		String newfn = Utils.getNextAvailableFileName(fileName, directory, fileExtension);
		File file = new File(directory, newfn);
		//noinspection ResultOfMethodCallIgnored
		file.getParentFile().mkdirs();

		try
		{
			CombinedInspectionResult currentCachedResult = results.Get(results.getGreatestIndex());
			MultiFiberXMLGenerator multiGen = new MultiFiberXMLGenerator(currentCachedResult, userInfos, newfn, newReportFormat, sep, reportChecksum, auxInfo);
			// CreateXMLReportSource walks ReportManager for every fiber, so both fields must be
			// set before that call.
			multiGen.ReportManager = results;
			multiGen.ReportFolder = directory;
			StringWriter output = multiGen.CreateXMLReportSource(currentCachedResult, newfn, directory);


			String xml = output.toString();
			output.close();

			if (newReportFormat == ReportFormat.HTML)
			{
				_writeToHTML(file, xml, MULTI_FIBER_TEMPLATE);
			}
			else
			{
				new ReportPdfWriter().write(file, xml);
			}

			// One detail report per fiber, in the summary's format.
			if (results.getCount() > 0)
			{
				int userInfoIndex = 0;
				// getIndices is sorted ascending, and userInfos is read by position in that order.
				// For indices 0, 2 and 5, the user infos at positions 0, 1 and 2 are used.
				for (int resultIndex : results.getIndices())
				{
					CombinedInspectionResult inspResult = results.Get(resultIndex);
					String htmlFileName = fileName + " - " + inspResult.FiberName;
					this.generate(inspResult, userInfos.get(userInfoIndex), htmlFileName, directory, sep, newReportFormat, reportChecksum, auxInfo);
					// Writes the result just loaded to disk if it is unsaved and drops it from
					// memory, so the loop holds one result at a time.
					results.ClearCurrentItemResult();
					userInfoIndex++;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			// Deletes the cache directory and its files whether or not generation succeeded.
			results.Dispose();
		}

		// Ensure the file is visible to other apps
		FCMobileApp.ensureFilesVisible(file);

		return file;
	}

	/**
	 * Any format other than PDF is rendered through the single-fiber stylesheet. The result is the
	 * file written; exceptions from either path propagate to the caller.
	 */
	public File generate(CombinedInspectionResult inspResult, IUserInfo userInfo, String fileName, String directory, FieldSeparator sep, ReportFormat newReportFormat, String reportChecksum, IPropertyMap auxInfo)
	{

		String fileExtension = newReportFormat == ReportFormat.HTML ? ".html" : ".pdf";
		String newfn = Utils.getNextAvailableFileName(fileName, directory, fileExtension);
		File file = new File(directory, newfn );
		//noinspection ResultOfMethodCallIgnored
		file.getParentFile().mkdirs();
		if (newReportFormat != ReportFormat.PDF)
		{
			// Generate the report according to the format
			ReportXmlGenerator xmlGenerator = new ReportXmlGenerator(inspResult, userInfo, newfn, newReportFormat, sep, reportChecksum, auxInfo);
			String reportXml = xmlGenerator.generate();
			_writeToHTML(file, reportXml, SINGLE_FIBER_TEMPLATE);
		}
		else
		{
			_writeToPdf(file, inspResult, userInfo, newfn, directory, sep, newReportFormat, reportChecksum, auxInfo);
		}

		// Ensure the file is visible to other apps
		FCMobileApp.ensureFilesVisible(file);

		return file;
	}

	public InspectionReportEngine()
	{
		this._TFactory = TransformerFactory.newInstance();
	}

	/**
	 * Opens the named app asset, compiles it, and closes the asset stream even when compiling
	 * fails. Any failure, including a missing asset, surfaces as RuntimeException.
	 */
	private Transformer getNewTransformer(String assetFileName)
	{
		try
		{
			// Retrieve XML Style Sheet Transformation
			InputStream xsltStream = FCMobileApp.getCurrent().getAssets().open(assetFileName);
			try
			{
				// Create a new Transformer
				return this._TFactory.newTransformer(new StreamSource(xsltStream));
			}
			finally
			{
				xsltStream.close();
			}
		}
		catch (Exception er)
		{
			throw new RuntimeException(er);
		}
	}
}
