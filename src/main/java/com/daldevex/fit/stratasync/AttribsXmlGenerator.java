/*
 * Builds XML text describing the handheld unit, and separately writes Module elements for attached
 * microscopes and OPM devices. generate owns its writer: it opens CA, writes the client version,
 * then fills a Mainframe with name/value Attrib pairs taken from the device, sync settings, user
 * info and the last known location, and returns the text. addModule and its two helpers instead
 * write into a writer the caller passes, at that writer's current position, and generate never
 * calls them. All methods only read the four fields set in the constructor.
 */
package com.daldevex.fit.stratasync;

import android.location.Location;

import com.daldevex.fit.fcmobile.application.IDevice;
import com.daldevex.fit.fcmobile.application.opm.IOPMDevice;
import com.daldevex.fit.fcmobile.application.opm.OPMDevice;
import com.daldevex.fit.fcmobile.application.settings.IStrataSyncInfo;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.microscopes.SCFMicroscope;
import com.daldevex.fit.fcmobile.reporting.XmlTextWriter;
import com.daldevex.fit.location.LocationProvider;

import java.io.StringWriter;

public class AttribsXmlGenerator
{
	/**
	 * Inputs set once by the constructor; _userInfo is the only one generate treats as possibly
	 * null.
	 */
	private String _clientVersion;
	private IStrataSyncInfo _strataSyncInfo;
	private IUserInfo _userInfo;
	IStrataSyncDevice _device;
	
	public AttribsXmlGenerator(String clientVersion, IStrataSyncInfo strataSyncInfo, IUserInfo userInfo, IStrataSyncDevice device)
	{
		_clientVersion = clientVersion;
		_strataSyncInfo = strataSyncInfo;
		_userInfo = userInfo;
		_device = device;
	}
	
	/**
	 * Every Attrib is written as a start element, then the name and value attributes, then an end
	 * element. The CA > Mainframe > Attrib nesting is closed in reverse order at the end, before
	 * Flush pushes the buffered text into the StringWriter.
	 */
	public String generate()
	{
		StringWriter stringWriter = new StringWriter();
		XmlTextWriter writer = new XmlTextWriter(stringWriter);
	
		writer.WriteStartElement("CA");
		//SyncClient.ver
		writer.WriteStartElement("SyncClient");
		// The attribute must be written while SyncClient is still the open element, so it attaches
		// there rather than to CA.
		writer.WriteElementAttribute("ver", _clientVersion);
		writer.WriteEndElement();//SyncClient
		
		//Mainframe
		writer.WriteStartElement("Mainframe");
		//Attrib
		
		//manufacturer
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "manufacturer");
		writer.WriteElementAttribute("value", "VIAVI Solutions");
		writer.WriteEndElement();//Attrib
		//family
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "family");
		writer.WriteElementAttribute("value", "FiberChek");
		writer.WriteEndElement();//Attrib
		//model
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "model");
		writer.WriteElementAttribute("value", _device.getModel());
		writer.WriteEndElement();//Attrib
		//tenantCode
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "tenantCode");
		writer.WriteElementAttribute("value", _strataSyncInfo.getTenantCode());
		writer.WriteEndElement();//Attrib
		//macAddress
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "macAddress");
		writer.WriteElementAttribute("value", _device.getMacAddress());
		writer.WriteEndElement();//Attrib
		//device's Serial Number
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "serialNo");
		writer.WriteElementAttribute("value", _device.getSerialNo());
		writer.WriteEndElement();//Attrib
		//uniqueId
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "uniqueId");
		writer.WriteElementAttribute("value", _device.getUniqueID());
		writer.WriteEndElement();//Attrib
		//techId
		
		String operatorID = null;
		if(_userInfo != null)
		{
			operatorID = _userInfo.getOperatorID();
		}
		
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "techId");
		writer.WriteElementAttribute("value", (operatorID != null && !operatorID.isEmpty()) ? operatorID : "");
		writer.WriteEndElement();//Attrib
		//hwAssembly
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "hwAssembly");
		writer.WriteElementAttribute("value", _device.getHardwareAssembly());
		writer.WriteEndElement();//Attrib
		//hwVersion
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "hwVersion");
		writer.WriteElementAttribute("value", _device.getHardwareVersion());
		writer.WriteEndElement();//Attrib
		//swVersion
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "swVersion");
		// swVersion is the text form of whatever object getFirmwareVersion returns.
		writer.WriteElementAttribute("value", _device.getFirmwareVersion().toString());
		writer.WriteEndElement();//Attrib
		//fwDeployTime
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "fwDeployTime");
		writer.WriteElementAttribute("value", _strataSyncInfo.getLatestFirmwareDeployTime());
		writer.WriteEndElement();//Attrib
		// The location comes from the shared provider's getAsynchLocation; a null result leaves
		// out latitude, longitude and altitude.
		Location location = LocationProvider.getLocationProvider().getAsynchLocation();
		//Skips location attributes if no location data is available
		if (location != null)
		{
			//latitude
			writer.WriteStartElement("Attrib");
			writer.WriteElementAttribute("name", "latitude");
			// Degrees are scaled to millionths and cast to int, which truncates toward zero:
			// 45.1234567 becomes 45123456 and -45.1234567 becomes -45123456. The largest
			// magnitude, 180 degrees, gives 180000000, which fits in an int.
			writer.WriteElementAttribute("value",String.valueOf((int)(location.getLatitude() * 1000000)));
			writer.WriteEndElement();//Attrib
			//longitude
			writer.WriteStartElement("Attrib");
			writer.WriteElementAttribute("name", "longitude");
			writer.WriteElementAttribute("value", String.valueOf((int)(location.getLongitude() * 1000000)));
			writer.WriteEndElement();//Attrib
			
			// Altitude is written unscaled as a double string, so 12.5 is written as 12.5; an
			// exact 0 is treated as unreported.
			double altitude = location.getAltitude();
			//Only sync altitude if it is reported, not if it is 0
			if(altitude != 0)
			{
				//altitude
				writer.WriteStartElement("Attrib");
				writer.WriteElementAttribute("name", "altitude");
				writer.WriteElementAttribute("value",String.valueOf(altitude));
				writer.WriteEndElement();//Attrib
			}
		}
		writer.WriteEndElement();//Mainframe
		writer.WriteEndElement();//CA
		writer.Flush();
		
		return stringWriter.toString();
	}

	/**
	 * Dispatches on runtime type and tests the microscope class first; a device that matches
	 * neither type adds nothing to the writer.
	 */
	public void addModule(XmlTextWriter writer, IDevice device) 
	{
		if (device instanceof SCFMicroscope)
		{
			SCFMicroscope micro = (SCFMicroscope)device;

			addMicroscope(writer, micro);
		}		
		else if (device instanceof IOPMDevice)
		{
			IOPMDevice opm = (IOPMDevice)device;
			
			addOpmDevice(writer, opm);
		}
	}

	public void addMicroscope(XmlTextWriter writer, SCFMicroscope microscope)
	{
		// A short name containing the fixed model token is cut down to just that token, so all its
		// variants report one family. The same shortName then feeds id, family, model and
		// uniqueId.
		String shortName = microscope.getShortName();
		if(shortName != null && shortName.contains("P5000i")){
			shortName = "P5000i";
		}
		// The id attribute follows directly after the Module start. It is shortName, an underscore
		// and the label: a short name A with label 123 gives A_123, and the same text is repeated
		// as uniqueId. A null shortName concatenates as the text null.
		writer.WriteStartElement("Module");
		//ID
		writer.WriteElementAttribute("id", shortName + "_" + microscope.getLabel());
		//manufacturer
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "manufacturer");
		writer.WriteElementAttribute("value", "VIAVI Solutions");
		writer.WriteEndElement();//Attrib
		//family
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "family");
		writer.WriteElementAttribute("value", shortName);
		writer.WriteEndElement();//Attrib
		//model
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "model");
		writer.WriteElementAttribute("value", shortName);
		writer.WriteEndElement();//Attrib
		//serialNo
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "serialNo");
		writer.WriteElementAttribute("value", microscope.getLabel());
		writer.WriteEndElement();//Attrib
		//uniqueId
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "uniqueId");
		writer.WriteElementAttribute("value", shortName + "_" + microscope.getLabel());
		writer.WriteEndElement();//Attrib
		//hwVersion
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "hwVersion");
		// hwVersion takes the microscope's getModel value, while the model Attrib carries the
		// short name.
		writer.WriteElementAttribute("value", microscope.getModel());
		writer.WriteEndElement();//Attrib
		//swVersion
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "swVersion");
		writer.WriteElementAttribute("value", microscope.getFirmwareVersion().toString());
		writer.WriteEndElement();//Attrib
		//fwDeployTime
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "fwDeployTime");
		// Modules always report fwDeployTime as "0". The mainframe reads its value from the sync
		// settings instead.
		writer.WriteElementAttribute("value", "0");
		writer.WriteEndElement();//Attrib
		
		// SwOption children follow the Attribs inside the same Module, one for each enabled flag,
		// in a fixed order, so zero to three are written.
		if (microscope.getIsPassFailEnabled())
		{
			//Pass Fail
			writer.WriteStartElement("SwOption");
			writer.WriteElementAttribute("desc", "Pass/Fail Analysis");
			writer.WriteEndElement();//SwOption
		}
		
		if (microscope.getIsFCMobileEnabled())
		{
			//FiberchekMobile
			writer.WriteStartElement("SwOption");
			writer.WriteElementAttribute("desc", "FiberChekMobile");
			writer.WriteEndElement();//SwOption
		}

		if (microscope.getIsDigitalVideoEnabled())
		{
			//Digital Video
			writer.WriteStartElement("SwOption");
			writer.WriteElementAttribute("desc", "Digital Video");
			writer.WriteEndElement();//SwOption
		}

		// Closes the Module opened above, so the writer ends at the same nesting depth it had on
		// entry.
		writer.WriteEndElement();//Module
	}
	
	public void addOpmDevice(XmlTextWriter writer, IOPMDevice opm)
	{
		// Only the concrete OPMDevice class is used for the serial number string and unique ID.
		// Any other implementation returns before a Module is started and leaves the writer
		// unchanged.
		OPMDevice dev = null;
		if (opm instanceof OPMDevice)
		{
			dev = (OPMDevice)opm;
		}
		else
		{
			return;
		}
		// Character code 8209 in the short name is replaced with an ASCII hyphen, so family and
		// model carry plain hyphens.
		String shortName = opm.getShortName().replace((char)8209, '-');
		// Here both the id attribute and uniqueId come from getUniqueID, unlike microscopes, which
		// build them from the short name and label.
		writer.WriteStartElement("Module");
		//ID
		writer.WriteElementAttribute("id", dev.getUniqueID());
		
		//manufacturer
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "manufacturer");
		writer.WriteElementAttribute("value", "VIAVI Solutions");
		writer.WriteEndElement();//Attrib
		//family
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "family");
		writer.WriteElementAttribute("value", shortName);
		writer.WriteEndElement();//Attrib
		//model
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "model");
		writer.WriteElementAttribute("value", shortName);
		writer.WriteEndElement();//Attrib
		//serialNo
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "serialNo");
		writer.WriteElementAttribute("value", dev.getSerialNumberString());
		writer.WriteEndElement();//Attrib
		//uniqueId
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "uniqueId");
		writer.WriteElementAttribute("value", dev.getUniqueID());
		writer.WriteEndElement();//Attrib
		//hwVersion
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "hwVersion");
		// hwVersion is always written, but with an empty value, because no hardware version is
		// read from the device.
		writer.WriteElementAttribute("value", "");
		writer.WriteEndElement();//Attrib
		//swVersion
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "swVersion");
		writer.WriteElementAttribute("value", dev.getFirmwareVersion().toString());
		writer.WriteEndElement();//Attrib
		//fwDeployTime
		writer.WriteStartElement("Attrib");
		writer.WriteElementAttribute("name", "fwDeployTime");
		writer.WriteElementAttribute("value", "0");
		writer.WriteEndElement();//Attrib

		writer.WriteEndElement();//Module
	}
}
