/*
 * Supplies firmware images and Orca locale resources from two sources: a file in a downloads
 * subfolder and bundled application assets. Each firmware getter first asks getDownloadedFwData
 * for a fixed file name and, only when that yields null, falls back to a default built once and
 * kept in a static field; for Dolphin, Bufeo, Pacu and FiberChek that default is an asset read by
 * GetResourceData and versioned by ParseFirmwareVersion. Downloaded files are re-read on every
 * call and never cached, so placing one, or removing it with deleteDownloadedFirmware, changes the
 * very next result. Locale packs are assembled from three assets whose names share the prefix that
 * GetAvailableOrcaLocales scans for.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Folders;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FirmwareResources
{
    private static final ILogger _Logger = FCMLog.getLogger(FirmwareResources.class);
    
    /**
     * Asset-relative paths handed to GetResourceData; the Tiny and boot paths back getTinyHexData
     * and getOrcaBootBinData.
     */
    public static final String DolphinFWPath = "p5000i-Firmware/Dolphin.hex";
    public static final String BufeoFWPath = "p5000i-Firmware/Bufeo.hex";
    public static final String FiberChekFWPath = "FiberChek-Firmware/FiberChek.hex";

    public static final String OrcaFWPath = "OLP_82_Firmware/Orca.hex";
    public static final String TinyHexPath = "OLP_82_Firmware/Tiny.hex";
    public static final String OrcaBootBinPath = "OLP_82_Firmware/boot.bin";
    
    public static final String PacuFWPath = "FBPP-WiFi-Firmware/Pacu.hex";
    
    /**
     * Lazily filled fallbacks; once set, each is reused for the life of the process and never
     * cleared.
     */
    private static FirmwareData _DolphinFWData;
    private static FirmwareData _BufeoFWData;
    private static FirmwareData _FiberChekFWData;
    private static FirmwareData _OrcaFWData;
    private static FirmwareData _PacuFWData;
    
    /**
     * Raw bytes with no parsed version; a null from a failed load leaves the field null, so the
     * next call tries the asset again.
     */
    private static byte[] _TinyHexData;
    private static byte[] _OrcaBootBinData;
    
    /**
     * Start markers for ParseFirmwareVersion: HEX_CODE_SECTION serves Dolphin, Bufeo and every
     * downloaded file, FVI_HEX_CODE_SECTION the bundled Pacu and FiberChek images.
     */
    private static final String HEX_CODE_SECTION = "0200000470008A";
    private static final String FVI_HEX_CODE_SECTION = "020000042000DA";
    
    /**
     * Text directly before the version fields: three 8-character fields follow HEX_VERSION_LINE1
     * and one follows HEX_VERSION_LINE2.
     */
    private static final String HEX_VERSION_LINE1 = ":100000004A445355";
    private static final String HEX_VERSION_LINE2 = ":10001000";
    
    /**
     * Built on first need by GetAvailableOrcaLocales and then kept, even after a failed asset
     * listing.
     */
    private static Locale[] _OrcaLocales;

    /**
     * Returns the whole asset as bytes, or null if it cannot be opened. The buffer is sized by
     * available() and the loop keeps reading until it is full or read returns 0 or -1, since one
     * read may deliver fewer bytes. Any exception is printed and swallowed, so a failure mid-read
     * returns a partly filled array.
     */
    public static byte[] GetResourceData(String resourceName)
    {
        // FCMMobile:  Resource sit in the assets.
        InputStream stream = null; 
        byte[] byteArrary = null;        
        try
        {        	    
            stream = FCMobileApp.getCurrent().getAssets().open(resourceName);
            if (stream != null)
            {
                byteArrary = new byte[stream.available()];
                int offset = 0, count;
                while (offset < byteArrary.length && (count = stream.read(byteArrary, offset, byteArrary.length - offset)) > 0)
                {
                    offset += count;
                }
            }
        }
        catch (Exception e)
        {               
            e.printStackTrace();
        }
        finally 
        {
            // Closing in finally releases the stream on both the success and exception paths; a
            // close failure is only logged.
            if (stream != null) 
            {
                try 
                {
                    stream.close();
                }
                catch (IOException ex) 
                {
                    _Logger.Warn("Could not close stream.", ex);
                }
            }
        }        
        return byteArrary;
    }
    
    /**
     * Reads 8 hex digits as a little-endian 32-bit value: parseLong gives the big-endian number,
     * reverseBytes moves those four bytes reversed into the top half of the long, and rotating
     * right by 32 brings them back down. "01000000" gives 1 and "FFFFFFFF" gives -1. Any other
     * length yields 0, and a non-hex digit makes parseLong throw NumberFormatException.
     */
    private static int HexStringToInt(String hexStr)
    {
        int retVal = 0;

        if (hexStr.length() == 8)
        {
            long number = Long.parseLong(hexStr, 16);
            number = Long.reverseBytes(number);
            retVal = (int)Long.rotateRight(number, 32);
        }

        return retVal;
    }

    /**
     * Parses the version data from the firmware data.
     * @param data The firmware data to parse.
     * @return The intel hex file version or null 
     */
    public static Version ParseFirmwareVersion(byte[] data, String hexCodeSection)
    {
        // Fields stay at -1 when a marker is missing, so such data still returns a Version of four
        // -1 values; only a decoding failure returns null.
        int major = -1, minor = -1, build = -1, revision = -1;
        String fwString = null;
        
        try
        {
            // A null data array throws here and the catch returns null, which is what callers get
            // when GetResourceData could not open the asset.
            fwString = new String(data, "ascii");
        }
        catch (Exception ex)
        {
        	_Logger.Warn("Could not parse version.", ex);
            return null;
        }

        if (fwString.indexOf(hexCodeSection) > -1)
        {
        	
            // Cuts the text at the first code-section marker so both version markers are searched
            // only from there on.
            fwString = fwString.substring(fwString.indexOf(hexCodeSection));
            if (fwString.indexOf(HEX_VERSION_LINE1) > -1 && fwString.indexOf(HEX_VERSION_LINE2) > -1)
            {
                // Each line starts at the first occurrence of its marker, and the fields are taken
                // at fixed offsets right after it.
                String line1 = fwString.substring(fwString.indexOf(HEX_VERSION_LINE1));
                String line2 = fwString.substring(fwString.indexOf(HEX_VERSION_LINE2));

                // If the 24 characters after HEX_VERSION_LINE1 are 020000000300000004000000, major
                // is 2, minor 3 and build 4.
                major = HexStringToInt(line1.substring(HEX_VERSION_LINE1.length(), HEX_VERSION_LINE1.length() + 8));
                minor = HexStringToInt(line1.substring(HEX_VERSION_LINE1.length() + 8, HEX_VERSION_LINE1.length() + 16));
                build = HexStringToInt(line1.substring(HEX_VERSION_LINE1.length() + 16, HEX_VERSION_LINE1.length() + 24));
                // The first 8 characters after the first HEX_VERSION_LINE2 match give revision,
                // e.g. 07000000 gives 7.
                revision = HexStringToInt(line2.substring(HEX_VERSION_LINE2.length(), HEX_VERSION_LINE2.length() + 8));
            }
        }

        return new Version(major, minor, build, revision);
    }

    /**
     * Uses the same folder as getDownloadedFwData, so after deletion the next getter call for that
     * image falls back to its default; a missing file is a no-op.
     */
    public static void deleteDownloadedFirmware(String fileName)
    {
    	String fileNamePath = new String();    	
    	String folder = Folders.Downloads; 
    	fileNamePath = folder + "/JDSU/FiberChekMOBILE/.strataSync/" + fileName;
    	File file = new File(fileNamePath);
    	if(file.exists())
    	{
    		file.delete();
    	}
    	 return;
    }
    
    /**
     * Reads the named file in full on each call, with no caching. Returns null when the file does
     * not exist or reading throws; otherwise the bytes are versioned against HEX_CODE_SECTION
     * whatever the file name.
     */
    public static FirmwareData getDownloadedFwData(String fileName)
    {
    	FirmwareData downloadedFwData = null;
    	String fileNamePath = new String();    	
    	String folder = Folders.Downloads; 
    	fileNamePath = folder + "/JDSU/FiberChekMOBILE/.strataSync/" + fileName;
    	
    	File file = new File(fileNamePath);
    	if(file.exists())
    	{
			FileInputStream fis = null;
			byte[] byteArray = null;
			
			try {
					fis = new FileInputStream(file);
					int offset = 0;
					// The buffer matches the file length and the loop adds each read's count until
					// offset reaches that length.
					byteArray  = new byte[(int)file.length()];			
				    while (offset < (int)file.length()) {
				        offset += fis.read(byteArray, offset, byteArray.length-offset);
				    }
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
			finally {
					    try { if(fis != null) {fis.close();} }
					    catch (IOException ex1) {ex1.printStackTrace();}
					}						
         Version fwVersion = ParseFirmwareVersion(byteArray, HEX_CODE_SECTION);
         downloadedFwData = new FirmwareData(byteArray,  fwVersion);	
     }

    	return downloadedFwData;
    }
    
   /**
    * A downloaded Dolphin.hex wins whenever present; otherwise the asset is loaded and parsed on
    * the first fallback and that cached object is returned from then on. getBufeo, getPacu and
    * getTantor follow the same pattern.
    */
   public static FirmwareData getDolphin()
    
    {
	   	FirmwareData downloadedData = getDownloadedFwData("Dolphin.hex");
    	if (downloadedData == null)
        {
    		if (_DolphinFWData == null)
            {
                byte[] data = GetResourceData(DolphinFWPath);
                Version version = ParseFirmwareVersion(data, HEX_CODE_SECTION);
                _DolphinFWData = new FirmwareData(data, version);
            }
    		downloadedData = _DolphinFWData;
        }
        return downloadedData;
    }

      public static FirmwareData getBufeo()
    {
    	 FirmwareData downloadedData = getDownloadedFwData("Bufeo.hex");
         if (downloadedData == null)
        {
            if (_BufeoFWData == null)
            {
            	  byte[] data = GetResourceData(BufeoFWPath);
                  Version version = ParseFirmwareVersion(data, HEX_CODE_SECTION);
                  _BufeoFWData = new FirmwareData(data, version);                      
            }
            downloadedData = _BufeoFWData;
        }  
        return downloadedData;
    }

    /**
     * The Orca fallback reads no asset: it carries null data and the fixed version built here, so
     * callers must handle getData() returning null.
     */
    public static FirmwareData getOrca()
    {
    	 FirmwareData downloadedData = getDownloadedFwData("Orca.hex");   			
        if (downloadedData == null)
        {
            if (_OrcaFWData == null)
            {            	 
            	byte[] data =  null;
            	Version version = new Version(1,3,955,1084);                  
                _OrcaFWData = new FirmwareData(data, version);
            }    
            downloadedData = _OrcaFWData;
        }  
        return downloadedData;
    }     

    /**
     * The bundled fallback is versioned with FVI_HEX_CODE_SECTION.
     */
    public static FirmwareData getPacu()
    {
    	 FirmwareData downloadedData = getDownloadedFwData("Pacu.hex");        	
         if (downloadedData == null)
        {
            if (_PacuFWData == null)
            {
            	byte[] data =  GetResourceData(PacuFWPath);                
                Version version = ParseFirmwareVersion(data, FVI_HEX_CODE_SECTION);  
                _PacuFWData = new FirmwareData(data, version);	
            }
            downloadedData = _PacuFWData;
        }   
            
        return downloadedData;
    }    
    
    /**
     * Looks for a downloaded FiberChek.hex and falls back to the FiberChekFWPath asset, versioned
     * with FVI_HEX_CODE_SECTION.
     */
    public static FirmwareData getTantor()
    {
    	 FirmwareData downloadedData = getDownloadedFwData("FiberChek.hex");
         if (downloadedData == null)
         {
        	   if (_FiberChekFWData == null)
        	   {            	
        		   byte[] data =  GetResourceData(FiberChekFWPath);        	
        		   Version version = ParseFirmwareVersion(data, FVI_HEX_CODE_SECTION);
        		   _FiberChekFWData = new FirmwareData(data, version);
        	   }
        	   downloadedData = _FiberChekFWData;
         }      
        return downloadedData;
    } 

    /**
     * Bundled only, with no downloaded override; loaded on the first call and cached unless the
     * load returned null.
     */
    public static byte[] getTinyHexData()
    {
        if (_TinyHexData == null)
        {
                _TinyHexData = GetResourceData(TinyHexPath);
        }
        
        return _TinyHexData;
    }

    public static byte[] getOrcaBootBinData()
    {
        if (_OrcaBootBinData == null)
        {
                _OrcaBootBinData = GetResourceData(OrcaBootBinPath);
        }
        return _OrcaBootBinData;
    }
    
    /**
     * Returns Locale.US first, then one locale per bundled strings pack. Each matching asset name
     * has its middle part split on '_': fr_CA becomes Locale("fr","CA") and de becomes
     * Locale("de"), and parts beyond two are ignored. The LinkedHashSet keeps insertion order and
     * drops duplicates, so an en_US pack adds no second US entry.
     */
    public static Locale[] GetAvailableOrcaLocales()
    {
        // Built once: English, the handset's own language (the pack name's default), then each
        // locale whose strings pack is in the assets.
        if (_OrcaLocales == null)
        {
            java.util.LinkedHashSet<Locale> locales = new java.util.LinkedHashSet<Locale>();
            locales.add(Locale.US);
            // This prefix must stay identical to the one GetOrcaLocalePack builds names with, or a
            // listed locale will not resolve to its pack.
            String prefix = "JDSU.FIT.SmartClassFiber.OLP_82_Firmware.", suffix = ".Strings.txt";
            try
            {
                for (String name : FCMobileApp.getCurrent().getAssets().list(""))
                {
                    if (name.startsWith(prefix) && name.endsWith(suffix))
                    {
                        String[] tag = name.substring(prefix.length(), name.length() - suffix.length()).split("_");
                        locales.add(tag.length > 1 ? new Locale(tag[0], tag[1]) : new Locale(tag[0]));
                    }
                }
            }
            catch (IOException e)
            {
                // After a failure the partial set, at least Locale.US, is still cached below and
                // the listing is not retried.
                _Logger.Warn("Could not list the Orca locale packs.", e);
            }
            _OrcaLocales = locales.toArray(new Locale[locales.size()]);
        }
        return _OrcaLocales;
    }
    
    public static OrcaLocalePack GetOrcaLocalePack(Locale locale)
    {
    	if(_OrcaLocales==null)
    		GetAvailableOrcaLocales();
        byte[] fontData, stringData, bitmapData;
        // Builds the tag the way pack names are split above: the language, then _country if a
        // country is set, with '-' and U+2011 turned into '_'. Locale("fr","CA") gives fr_CA; a
        // null locale, or one with empty language and country, gives an empty tag, which falls
        // back to en_US below.
        String tag = locale !=null?(locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "_" + locale.getCountry())).replace('-', '_').replace('\u2011', '_'):"";
       
        String localeName = "JDSU.FIT.SmartClassFiber.OLP_82_Firmware." + (tag.isEmpty() ? "en_US" : tag);
        
        String fontName = localeName + ".fonts.dat";        
        // Each of the three assets goes through GetResourceData, so a missing one reaches the pack
        // as null rather than failing the call.
        fontData = GetResourceData(fontName);
        // Get the bitmaps data
        String bitmapName = localeName + ".bitmaps.dat";
        bitmapData = GetResourceData(bitmapName);          
        // Get the strings data
        String stringName = localeName + ".Strings.txt";        
        stringData  = GetResourceData(stringName);            
        // Arguments go in bitmap, font, strings order, which differs from the load order above.
        return new OrcaLocalePack(locale, bitmapData, fontData, stringData);
    }    
}
