/*
 * Reads and writes one calibration as an XML document. parse builds a DOM from the base class's
 * input stream, takes the root's Name attribute, then walks the root's children and matches
 * element names without regard to case to fill the exposure, scale and metadata values of a new
 * Calibration. writeCalibration builds the reverse document with one element per entry of the tag
 * list in fixed order, serializes it through XmlHelper, and writes it to the base class's file
 * path after creating missing parent directories. Both methods wrap any failure in a
 * RuntimeException.
 */
package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.fcmobile.profiles.FiberType;
import com.daldevex.fit.fcmobile.xml.XmlHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomCalibrationParser extends BaseCalibrationParser
{
	
	/**
	 * Only writeCalibration reads this list, by index 0 to 5, and its switch cases assume this
	 * exact order, so reordering entries would write values under the wrong element names.
	 */
	ArrayList<String> calibrationTag = new ArrayList<>();
	
	public DomCalibrationParser(String calibrationFilePath) {
		super(calibrationFilePath);
		calibrationTag.add("HighMagExposureLive");
		calibrationTag.add("HighMagExposureStill");
		calibrationTag.add("LowMagExposureLive");
		calibrationTag.add("LowMagExposureStill");
		calibrationTag.add("MicronsPerPixel");
		calibrationTag.add("Metadata");
	}

	@Override
	public Calibration parse() 
	{
		Calibration calibration = new Calibration();
		
		// Get parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities where the parser allows turning them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e){
			// feature not supported by this parser
		}
		try {
			// get document
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(getInputStream());
			
			// get root element
			Element calTree = dom.getDocumentElement();
		    
			
			// get name attribute value
			Element docEl = calTree;
			// A missing Name attribute yields an empty string rather than null, as DOM
			// getAttribute defines.
			calibration.setName(docEl.getAttribute("Name"));
			
			// Now get properties
		    NodeList nl = calTree.getChildNodes();
		    // Child nodes include whitespace text nodes named "#text", which match no branch and
		    // are skipped, as are unknown elements; a repeated element overwrites the earlier
		    // value.
		    for (int j = 0; j < nl.getLength(); j++)
		    {
		    	Node property = nl.item(j);
		    	String propName = property.getNodeName();
		    	if(propName.equalsIgnoreCase("HighMagExposureLive"))
		    	{
		    		// The value is the element's first child text, so
		    		// <HighMagExposureLive>12.5</HighMagExposureLive> gives 12.5; an empty element
		    		// has no child and throws NullPointerException, and non-numeric text throws
		    		// NumberFormatException, both rethrown below.
		    		calibration.setHighMagExposureLive(
		    				Double.valueOf(property.getFirstChild().getNodeValue()));
		    	}
		    	else if(propName.equalsIgnoreCase("HighMagExposureStill"))
		    	{
		    		calibration.setHighMagExposureStill(
		    				Double.valueOf(property.getFirstChild().getNodeValue()));
		    	}
		    	else if(propName.equalsIgnoreCase("LowMagExposureLive"))
		    	{
		    		calibration.setLowMagExposureLive(
		    				Double.valueOf(property.getFirstChild().getNodeValue()));
		    	}
		    	else if(propName.equalsIgnoreCase("LowMagExposureStill"))
		    	{
		    		calibration.setLowMagExposureStill(
		    				Double.valueOf(property.getFirstChild().getNodeValue()));
		    	}
		    	else if(propName.equalsIgnoreCase("MicronsPerPixel"))
		    	{
		    		calibration.setMicronsPerPixel(
		    				Double.valueOf(property.getFirstChild().getNodeValue()));
		    	}
		    	else if(propName.equalsIgnoreCase("Metadata"))
		    	{
		    		// Each of the four attributes is required: a missing one makes getNamedItem
		    		// return null and the call throws. For example, "Flat Lens" maps to FlatLens,
		    		// while a name matching no FiberType constant throws IllegalArgumentException
		    		// from valueOf.
		    		NamedNodeMap attrib = property.getAttributes();

		    		// Fiber type names written with a space are mapped to their
		    		// enum values; any other value is parsed as the enum name.
		    		
		    		String fiber = attrib.getNamedItem("FiberType").getNodeValue();
		    		FiberType f1 = FiberType.Simplex;
		    		if(fiber.equals("Ball Lens"))
		    			f1 = FiberType.BallLens;
		    		else if (fiber.equals("Flat Lens"))
		    			f1 = FiberType.FlatLens;
		    		else
		    			f1=FiberType.valueOf(fiber);
		    			
		    		calibration.getMetaData().setFiberType(f1);
		    		calibration.getMetaData().setSortIndex(
		    				Integer.valueOf(attrib.getNamedItem("SortIndex").getNodeValue()));
		    		// Boolean.valueOf gives true only for "true" in any case; any other text gives
		    		// false without an error.
		    		calibration.getMetaData().setIsActive(
		    				Boolean.valueOf(attrib.getNamedItem("IsActive").getNodeValue()));
		    		calibration.getMetaData().setMicroscopeName(
		    				attrib.getNamedItem("MicroscopeName").getNodeValue());
		    	}
		    }
			
		}
		catch(Exception e){
			// Parse, I/O and format errors all reach the caller unchecked, with the original
			// exception as cause.
			throw new RuntimeException(e);
		}
		
		return calibration;
	}
	
	public void writeCalibration (Calibration cal)
	{
		// Get parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// get document
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = builder.newDocument();
			doc.setXmlVersion("1.0");
			
			// Make the root element
			Element rootElement = doc.createElement("Calibration");
	        rootElement.setAttribute("Version", "1.0");
	        rootElement.setAttribute("Name", cal.getName());
	        doc.appendChild(rootElement);
			
			// The bound of 6 must match the number of entries in the tag list, which the
			// constructor fills with six names.
			for(int i=0; i<6; i++)
			{
				Element el = doc.createElement(calibrationTag.get(i));
				
				switch(i)
				{
				case 0:
					el.setTextContent(Double.toString(cal.getHighMagExposureLive()));
					break;
				case 1:
					el.setTextContent(Double.toString(cal.getHighMagExposureStill()));
					break;
				case 2:
					el.setTextContent(Double.toString(cal.getLowMagExposureLive()));
					break;
				case 3:
					el.setTextContent(Double.toString(cal.getLowMagExposureStill()));
					break;
				case 4:
					el.setTextContent(Double.toString(cal.getMicronsPerPixel()));
					break;
				case 5:
					// The metadata element carries its values only as attributes, which parse
					// reads back by the same four names.
					el.setAttribute("MicroscopeName", cal.getMetaData().getMicroscopeName());
					el.setAttribute("IsActive", Boolean.toString(cal.getMetaData().getIsActive()));
					el.setAttribute("SortIndex", Integer.toString(cal.getMetaData().getSortIndex()));
					el.setAttribute("FiberType", cal.getMetaData().getFiberType().toString());
					break;
				}
				
				rootElement.appendChild(el);
			}
			
			String xmlFileContents = XmlHelper.serializeDocument(doc);
			
			// Ensure the paths exist
			File calFileObj = _calibrationFilePath;
			// getParent returns null for a path with no parent part, and new File(null) then
			// throws NullPointerException.
			File parent = new File(calFileObj.getParent());
			if(!parent.exists())
				parent.mkdirs();
			
			// Now write the file
			FileWriter writer = new FileWriter(_calibrationFilePath.getAbsolutePath());
			try {
				writer.write(xmlFileContents);
				writer.flush();
			}
			finally {
				// Closing in finally releases the file handle even when the write fails.
				writer.close();
			}
			
		}
		catch(Exception e){
			// Unlike parse, the failure is also printed before being rethrown.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

}
