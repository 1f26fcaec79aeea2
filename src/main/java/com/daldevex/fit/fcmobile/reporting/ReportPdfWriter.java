/*
 * Turns a report XML string into an A4 PDF file using the com.lowagie iText API. write parses the
 * XML and stores its Labels element in _labels, so every caption is looked up by key from then on.
 * It then lays out the header and either one fiber's result, zones, readings and two images, or,
 * when a Fibers element exists, a summary table followed by one section per fiber. The child,
 * children and text helpers read only direct child elements and turn absence into null or an empty
 * string, so a missing field prints as a blank. Once the output stream is open, any failure closes
 * and deletes the partial file before rethrowing.
 */
package com.daldevex.fit.fcmobile.reporting;

import android.util.Base64;

import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import org.jsoup.parser.Parser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Lays out a PDF report from the report XML the HTML templates read: ReportXmlGenerator's for one
 * fiber, MultiFiberXMLGenerator's (with a Fibers element) for a group. It shows the same fields as
 * the HTML report: header, result, zones, analysis details, images and power readings. The JSON
 * metadata goes into the document information as "JSONData".
 */
public class ReportPdfWriter
{
	private final ILogger Logger = FCMLog.getLogger(this);

	/**
	 * Shared fonts; colored builds a new Font instead of changing these, so they keep their colour
	 * across reports.
	 */
	private static final Font TITLE_FONT = new Font(Font.HELVETICA, 16, Font.BOLD);
	private static final Font HEADING_FONT = new Font(Font.HELVETICA, 12, Font.BOLD);
	private static final Font LABEL_FONT = new Font(Font.HELVETICA, 9, Font.BOLD);
	private static final Font TEXT_FONT = new Font(Font.HELVETICA, 9, Font.NORMAL);
	private static final Font SMALL_FONT = new Font(Font.HELVETICA, 7, Font.NORMAL);

	/**
	 * Labels element of the report being written. It is set at the start of write and read by
	 * every label call; if the XML has no Labels element, each caption becomes an empty string.
	 */
	private org.w3c.dom.Element _labels;

	/**
	 * Parses reportXml, writes the PDF to file and wraps any parse, image, layout or I/O failure
	 * in a RuntimeException.
	 */
	public void write(File file, String reportXml)
	{
		Document pdf = new Document(PageSize.A4, 36, 36, 36, 36);
		FileOutputStream fos = null;
		try
		{
			// The root's direct children carry the report fields; a malformed string throws here,
			// before any file is opened.
			org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(reportXml))).getDocumentElement();
			_labels = child(root, "Labels");

			fos = new FileOutputStream(file);
			// The writer is bound to the document before metadata is added and before open, since
			// document info is taken only while the document is not yet open.
			PdfWriter.getInstance(pdf, fos);
			// With LBL_TITLE "Report" and FileName "F1", the title is "Report - F1".
			pdf.addTitle(label("LBL_TITLE") + " - " + text(root, "FileName"));
			pdf.addHeader("JSONData", text(root, "JSONData"));
			pdf.open();

			pdf.add(new Paragraph(label("LBL_TITLE"), TITLE_FONT));
			writeHeader(pdf, root);

			// The presence of a Fibers element selects the group layout; without it, root itself
			// holds a single fiber's fields.
			org.w3c.dom.Element fibers = child(root, "Fibers");
			if (fibers == null)
			{
				// Single fiber: result, zones, details, both images, power readings.
				pdf.add(heading("LBL_INSPECTION_SUMMARY"));
				// A null second argument leaves out the date and comment rows that only group
				// sections show.
				pdf.add(resultTable(root, null));
				writeZonesAndReadings(pdf, root);
				// Two columns, one per image; addImage adds an empty cell when a field is absent,
				// so the row stays complete and is still drawn.
				PdfPTable images = new PdfPTable(2);
				images.setWidthPercentage(100);
				addImage(images, root, "LowMagImageWithOverlayBase64", "LBL_LOW_MAG");
				addImage(images, root, "HighMagImageWithOverlayBase64", "LBL_HIGH_MAG");
				pdf.add(heading("LBL_FIBER_INSPECTION"));
				pdf.add(images);
			}
			else
			{
				writeFibers(pdf, fibers);
			}
			pdf.add(new Paragraph(label("LBL_COPYRIGHT"), SMALL_FONT));
			pdf.close();
			fos.close();
			Logger.Debug("PDF report written: {0}", file.getAbsolutePath());
		}
		catch (Exception ex)
		{
			// Cleanup errors are swallowed so that the original exception is the one rethrown.
			try
			{
				if (pdf.isOpen())
					pdf.close();
			}
			catch (Exception ignored)
			{
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception ignored)
				{
				}
				// The file is deleted only once the stream exists, so an XML parse failure leaves
				// an existing file at that path untouched.
				file.delete();
			}
			throw new RuntimeException(ex);
		}
	}

	/** Company and fiber fields, as in the header of the HTML report. */
	private void writeHeader(Document pdf, org.w3c.dom.Element root) throws Exception
	{
		// fieldTable has two columns, so each addField call fills exactly one label/value row.
		PdfPTable company = fieldTable();
		addField(company, "LBL_INSPECTION_DATE", text(root, "Date"));
		addField(company, "LBL_COMPANY_NAME", text(root, "CompanyName"));
		addField(company, "LBL_COMPANY_LOCATION", text(root, "CompanyLocation"));
		addField(company, "LBL_OPERATOR", text(root, "CompanyOperator"));
		addField(company, "LBL_OPERATOR_ID", text(root, "CompanyOperatorId"));
		pdf.add(company);

		pdf.add(heading("LBL_FIBER_INFORMATION"));
		PdfPTable fiber = fieldTable();
		addField(fiber, "LBL_FILE_NAME", text(root, "FileName"));
		addField(fiber, "LBL_FIBER_TYPE", text(root, "FiberType"));
		addField(fiber, "LBL_JOB_NO", text(root, "JobNo"));
		addField(fiber, "LBL_CABLE_NO", text(root, "CableId"));
		addField(fiber, "LBL_CONNECTOR_NO", text(root, "ConnectorNo"));
		addField(fiber, "LBL_FIBER_ID", text(root, "FiberId"));
		// The tray row appears whenever the element exists, even when empty; every other row
		// prints a blank value when its element is missing.
		if (child(root, "TraySlot") != null)
			addField(fiber, "LBL_TRAY_SLOT", text(root, "TraySlot"));
		// GPS and comments may contain markup, so they are reduced to plain text first.
		addField(fiber, "LBL_GPS", markupToText(text(root, "GPS")));
		addField(fiber, "LBL_COMMENTS", markupToText(text(root, "Comments")));
		pdf.add(fiber);
	}

	/** A summary row per fiber, then each fiber's section, breaking pages where the XML says. */
	private void writeFibers(Document pdf, org.w3c.dom.Element fibers) throws Exception
	{
		// Fiber elements without FIBER_NAME are left out of both the summary and the per-fiber
		// sections.
		List<org.w3c.dom.Element> list = new ArrayList<org.w3c.dom.Element>();
		for (org.w3c.dom.Element fiber : children(fibers, "Fiber"))
			if (child(fiber, "FIBER_NAME") != null)
				list.add(fiber);

		pdf.add(heading("LBL_INSPECTION_SUMMARY"));
		// Relative widths total 13.5, so the result column gets 1.5/13.5, about 11% of the row.
		PdfPTable summary = new PdfPTable(new float[] {3, 3, 3, 1.5f, 3});
		summary.setWidthPercentage(100);
		for (String lbl : new String[] {"LBL_FIBER", "LBL_INSPECTION_DATE", "LBL_PROFILE_NAME", "LBL_RESULT", "LBL_COMMENTS"})
			summary.addCell(new Phrase(label(lbl), LABEL_FONT));
		for (org.w3c.dom.Element fiber : list)
		{
			// FIBER_NUMBER "2" and FIBER_NAME "A" give "2: A".
			summary.addCell(new Phrase(text(fiber, "FIBER_NUMBER") + ": " + text(fiber, "FIBER_NAME"), TEXT_FONT));
			summary.addCell(new Phrase(text(fiber, "InspectionDate"), TEXT_FONT));
			summary.addCell(new Phrase(text(fiber, "ProfileName"), TEXT_FONT));
			summary.addCell(new Phrase(text(fiber, "PassFail"), colored(LABEL_FONT, text(fiber, "LargePassFailColor"))));
			summary.addCell(new Phrase(text(fiber, "FIBER_COMMENTS"), TEXT_FONT));
		}
		pdf.add(summary);

		for (org.w3c.dom.Element fiber : list)
		{
			Paragraph title = new Paragraph(label("LBL_FIBER") + " " + text(fiber, "FIBER_NUMBER") + ": " + text(fiber, "FIBER_NAME"), HEADING_FONT);
			title.setSpacingBefore(10);
			pdf.add(title);
			// Widths 3:2 put the result table in 60% of the row and the high-magnification image,
			// without a caption, in 40%.
			PdfPTable top = new PdfPTable(new float[] {3, 2});
			top.setWidthPercentage(100);
			// The result table is nested in a borderless cell so that it sits beside the image.
			PdfPCell result = new PdfPCell(resultTable(fiber, fiber));
			result.setBorder(PdfPCell.NO_BORDER);
			top.addCell(result);
			addImage(top, fiber, "HighMagBase64", null);
			pdf.add(top);
			writeZonesAndReadings(pdf, fiber);
			// Only the exact string "true" turns on the footer or the page break; any other value,
			// including a missing element, leaves them off.
			if ("true".equals(text(fiber, "SHOWFOOTER")))
				pdf.add(new Paragraph(label("LBL_PAGE_NO") + " " + text(fiber, "PageNumber"), SMALL_FONT));
			if ("true".equals(text(fiber, "PAGEBREAK")))
				pdf.newPage();
		}
	}

	/** Result and profile; for a fiber of a group also its date and comments. */
	private PdfPTable resultTable(org.w3c.dom.Element node, org.w3c.dom.Element fiber)
	{
		// node supplies the result and profile. The group layout passes the same element as fiber
		// so that the date and comment rows are added.
		PdfPTable table = fieldTable();
		table.addCell(cell(label("LBL_RESULT"), LABEL_FONT));
		table.addCell(cell(text(node, "PassFail"), colored(HEADING_FONT, text(node, "LargePassFailColor"))));
		addField(table, "LBL_PROFILE_NAME", text(node, "ProfileName"));
		if (fiber != null)
		{
			addField(table, "LBL_INSPECTION_DATE", text(fiber, "InspectionDate"));
			addField(table, "LBL_COMMENTS", text(fiber, "FIBER_COMMENTS"));
		}
		return table;
	}

	/** The zone table, the analysis details and, when there are any, the power readings. */
	private void writeZonesAndReadings(Document pdf, org.w3c.dom.Element node) throws Exception
	{
		// Contamination and pit/chip columns show only for advanced profiles (HideCell empty).
		boolean advanced = text(node, "HideCell").length() == 0;
		// The column count must match the cells added per row: 6 for zone, µm, defects,
		// contamination, pit/chips and scratches, or 4 without the middle two. Each zone row then
		// adds the same number of cells as the header.
		PdfPTable zones = new PdfPTable(advanced ? 6 : 4);
		zones.setWidthPercentage(100);
		zones.setSpacingBefore(6);
		zones.addCell(cell(label("LBL_ZONE"), LABEL_FONT));
		zones.addCell(cell("\u00b5m", LABEL_FONT));
		zones.addCell(cell(label("LBL_DEFECTS"), LABEL_FONT));
		if (advanced)
		{
			zones.addCell(cell(label("LBL_CONTAMINATION"), LABEL_FONT));
			zones.addCell(cell(label("LBL_PIT_CHIPS"), LABEL_FONT));
		}
		zones.addCell(cell(label("LBL_SCRATCHES"), LABEL_FONT));
		// children returns an empty list when Zones is missing, so only the header row is drawn.
		for (org.w3c.dom.Element zone : children(child(node, "Zones"), "Zone"))
		{
			zones.addCell(cell(text(zone, "ZoneName"), TEXT_FONT));
			// ZoneInner "0" and ZoneOuter "25" give "0 - 25".
			zones.addCell(cell(text(zone, "ZoneInner") + " - " + text(zone, "ZoneOuter"), TEXT_FONT));
			zones.addCell(cell(text(zone, "DefectsResult"), colored(TEXT_FONT, text(zone, "DefectsPassFailColor"))));
			if (advanced)
			{
				zones.addCell(cell(text(zone, "ContaminationResult"), colored(TEXT_FONT, text(zone, "ContaminationPassFailColor"))));
				zones.addCell(cell(text(zone, "PitChipResult"), colored(TEXT_FONT, text(zone, "PitChipPassFailColor"))));
			}
			zones.addCell(cell(text(zone, "ScratchResult"), colored(TEXT_FONT, text(zone, "ScratchPassFailColor"))));
		}
		pdf.add(zones);

		String details = markupToText(text(node, "AnalysisDetails"));
		// The details line is skipped when nothing is left after the markup is stripped.
		if (details.length() > 0)
		{
			Paragraph p = new Paragraph();
			p.add(new Chunk(label("LBL_ANALYSIS_DETAILS") + ": ", LABEL_FONT));
			p.add(new Chunk(details, TEXT_FONT));
			pdf.add(p);
		}

		org.w3c.dom.Element readings = child(node, "PowerReadings");
		if (readings != null)
		{
			pdf.add(heading("LBL_POWER_MEASUREMENT"));
			// Seven columns match the seven header labels and the seven cells each reading adds:
			// five in the loop, then the result and the notes.
			PdfPTable table = new PdfPTable(7);
			table.setWidthPercentage(100);
			for (String lbl : new String[] {"LBL_LEVEL", "LBL_UNIT", "LBL_WAVELENGTH", "LBL_FREQUENCY", "LBL_LIMIT", "LBL_RESULT", "LBL_NOTES"})
				table.addCell(cell(label(lbl), LABEL_FONT));
			for (org.w3c.dom.Element r : children(readings, "PowerReading"))
			{
				for (String name : new String[] {"Level", "Units", "Wave", "Freq", "Limit"})
					table.addCell(cell(text(r, name), TEXT_FONT));
				table.addCell(cell(text(r, "Result"), colored(TEXT_FONT, text(r, "PassFailColor"))));
				table.addCell(cell(text(r, "Notes"), TEXT_FONT));
			}
			pdf.add(table);
			// The overall result line appears only when the PowerReadings element has its own
			// Result child.
			if (child(readings, "Result") != null)
				pdf.add(new Paragraph(label("LBL_RESULT") + ": " + text(readings, "Result"), LABEL_FONT));
		}
	}

	/** Adds a cell with the base64 PNG the element holds (an empty cell when absent). */
	private void addImage(PdfPTable table, org.w3c.dom.Element node, String elemName, String labelName) throws Exception
	{
		PdfPCell cell;
		String base64 = text(node, elemName);
		if (base64.length() > 0)
		{
			// A string that is not valid base64 throws IllegalArgumentException, and undecodable
			// image bytes throw from getInstance. Either one reaches the catch in write, which
			// aborts the whole report.
			Image image = Image.getInstance(Base64.decode(base64, Base64.DEFAULT));
			// Scales while keeping the aspect ratio within 240 by 180 points: 640x480 becomes
			// 240x180, and 800x400 becomes 240x120.
			image.scaleToFit(240, 180);
			cell = new PdfPCell();
			if (labelName != null)
				cell.addElement(new Paragraph(label(labelName), LABEL_FONT));
			cell.addElement(image);
		}
		else
		{
			cell = new PdfPCell(new Phrase(""));
		}
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(cell);
	}

	private PdfPTable fieldTable()
	{
		// Widths 1:2 give labels one third of a table that spans 70% of the page and is aligned
		// left.
		PdfPTable table = new PdfPTable(new float[] {1, 2});
		table.setWidthPercentage(70);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		return table;
	}

	private void addField(PdfPTable table, String labelName, String value)
	{
		table.addCell(cell(label(labelName), LABEL_FONT));
		table.addCell(cell(value, TEXT_FONT));
	}

	private static PdfPCell cell(String value, Font font)
	{
		PdfPCell cell = new PdfPCell(new Phrase(value, font));
		cell.setBorderWidth(0.5f);
		return cell;
	}

	private Paragraph heading(String labelName)
	{
		Paragraph p = new Paragraph(label(labelName), HEADING_FONT);
		p.setSpacingBefore(8);
		p.setSpacingAfter(4);
		return p;
	}

	/** A copy of the font in the report's "#RRGGBB" colour; the font itself when there is none. */
	private static Font colored(Font font, String color)
	{
		// "#FF0000" gives substring "FF0000", which parses to 16711680, which is red. A string
		// that does not start with "#", including an empty one, keeps the font unchanged.
		if (!color.startsWith("#"))
			return font;
		return new Font(font.getFamily(), font.getSize(), font.getStyle(), new Color(Integer.parseInt(color.substring(1), 16)));
	}

	/** Plain text of a field that carries markup: line breaks kept, tags dropped, entities decoded. */
	private static String markupToText(String markup)
	{
		// (?i) also matches <BR> and <Br />. For example, "a<br/>b <i>c</i>" becomes "a\nb c"
		// before entities are decoded.
		String text = markup.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
		// The false argument decodes entities as text content rather than as an attribute value,
		// so "&amp;" becomes "&"; the result is then trimmed.
		return Parser.unescapeEntities(text, false).trim();
	}

	private String label(String name)
	{
		return text(_labels, name);
	}

	private static String text(org.w3c.dom.Element parent, String name)
	{
		org.w3c.dom.Element e = child(parent, name);
		// getTextContent joins the text of all descendants, not only the element's own text nodes.
		return e == null ? "" : e.getTextContent();
	}

	private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String name)
	{
		List<org.w3c.dom.Element> found = children(parent, name);
		// Only the first matching direct child is used; later duplicates are ignored.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Direct children only, unlike getElementsByTagName, so same-named elements deeper in the tree
	 * are not picked up; a null parent yields an empty list.
	 */
	private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String name)
	{
		List<org.w3c.dom.Element> result = new ArrayList<org.w3c.dom.Element>();
		if (parent == null)
			return result;
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				result.add((org.w3c.dom.Element) n);
		}
		return result;
	}
}
