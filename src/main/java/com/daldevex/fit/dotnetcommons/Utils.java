package com.daldevex.fit.dotnetcommons;

import android.graphics.Bitmap;
import android.util.Base64;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.dotnet.Regex;
import com.daldevex.fit.fcmobile.FCMUtils;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.graphix.FCProImage;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * .NET Like utilities and extension methods
 **/
public class Utils
{
	/**
	 * Take the input object and cast it into the desired type.  Will return null when unable to
	 * make the conversion.
	 * @param obj
	 * @param type
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T as(Object obj, Class<T> type)
	{
		// Null input yields null. For a primitive class such as int.class this returns null,
		// because obj.getClass() is the boxed Integer.
		return obj != null && type.isAssignableFrom(obj.getClass()) ? type.cast(obj) : null;
	}

	/**
	 * Return default value of T.  Works for boxed primitive types, Calendar and enums
	 * @param c
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T defaultValue(Class<T> c)
	{
		// Any class not matched below yields null.
		Object retval = null;

		if (c == Boolean.class)
			retval = false;
		else if (c == Byte.class)
			retval = Byte.valueOf((byte)0);
		else if (c == Short.class)
			retval = Short.valueOf((short)0);
		else if (c == Integer.class)
			retval = Integer.valueOf(0);
		else if (c == Long.class)
			retval = Long.valueOf(0);
		else if (c == Float.class)
			retval = Float.valueOf(0);
		else if (c == Double.class)
			retval = Double.valueOf(0);
		else if (c == Character.class)
			retval = Character.valueOf((char)0);
		else if (c == Calendar.class)
		{
			Calendar cal = Calendar.getInstance();
			// Time 0 ms since the epoch, in the default time zone.
			cal.setTimeInMillis(0);
			retval = cal;
		}
		else if (c.isEnum())
		{
			T[] constants = c.getEnumConstants();

			// An enum with no constants yields null.
			if (constants != null && constants.length > 0)
				retval = constants[0];
		}

		return (T)retval;
	}

	/**
	 * Holds both boxed and primitive classes so isNumberType accepts either form. Character and
	 * Boolean are not counted as numbers.
	 */
	private static List<Class<?>> _NumberTypes = new ArrayList<Class<?>>();

	static
	{
		_NumberTypes.add(Byte.class);
		_NumberTypes.add(byte.class);

		_NumberTypes.add(Short.class);
		_NumberTypes.add(short.class);

		_NumberTypes.add(Integer.class);
		_NumberTypes.add(int.class);

		_NumberTypes.add(Long.class);
		_NumberTypes.add(long.class);

		_NumberTypes.add(Float.class);
		_NumberTypes.add(float.class);

		_NumberTypes.add(Double.class);
		_NumberTypes.add(double.class);
	}

	/**
	 * Determines if the given object is a number type
	 * @param n
	 * @return
	 */
	public static boolean isNumber(Object n)
	{
		// Only these six boxed types count. Null and other Number subclasses such as BigDecimal
		// give false.
		return n instanceof Byte ||
				n instanceof Short ||
				n instanceof Integer ||
				n instanceof Long ||
				n instanceof Float ||
				n instanceof Double;
	}

	public static boolean isNumberType(Class<?> c)
	{
		return _NumberTypes.contains(c);
	}

	/**
	 * Unbox the input number.
	 * @param n
	 * @return
	 */
	public static double unboxNumber(Object n)
	{
		if (isNumber(n))
		{
			if (n instanceof Byte)
				return ((Byte)n).byteValue();
			if (n instanceof Short)
				return ((Short)n).shortValue();
			if (n instanceof Integer)
				return ((Integer)n).intValue();
			if (n instanceof Long)
				return ((Long)n).longValue();
			if (n instanceof Float)
				return ((Float)n).floatValue();
			if (n instanceof Double)
			{
				return ((Double)n).doubleValue();
			}
		}
		// Null and non-numbers give NaN, so test with Double.isNaN, since NaN never equals NaN.
		// Longs above 2^53 lose precision: 9007199254740993 becomes 9007199254740992.
		return Double.NaN;
	}

	/**
	 * Gets the UTF-8 bytes of the given string
	 * @param s
	 * @return
	 */
	public static byte[] getBytes(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
            // Every Java platform must support UTF-8, so this branch is not expected to run. A
            // null string throws NullPointerException.
            bytes = new byte[0];
		}

		return bytes;
	}

	/**
	 * Gets the String from a byte array.  Assumes UTF-8
	 * @param bytes
	 * @return
	 */
	public static String getString(byte[] bytes)
	{
		String result = null;
		try
		{
			result = new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{

		}
		// Null is returned only if UTF-8 were unsupported. Null bytes throw NullPointerException.
		return result;
	}

	/**
	 * Converts a String to its equivalent ISO-8859-1 representation
	 * @param s
	 * @return
	 */
	public static String toISO88591String(String s)
	{
		String result = null;
		try
		{
			// Re-reads the UTF-8 bytes as Latin-1, one char per byte: "é" (C3 A9) becomes the two
			// chars "Ã©".
			result = new String(s.getBytes("UTF-8"), "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{

		}

		return result;
	}

	/**
	 * Converts a String to its equivalent UTF-8 representation from ISO-8859-1
	 * @param s
	 * @return
	 */
	public static String fromISO88591String(String s)
	{
		String result = null;

		try
		{
			// Reverses toISO88591String. Chars above U+00FF cannot be encoded in Latin-1 and
			// become '?' first.
			result = new String(s.getBytes("ISO-8859-1"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{

		}

		return result;
	}

	/**
	 * Adds all items to the given collection
	 * @param self
	 * @param items
	 * @param <T>
	 */
	public static <T> void addAll(Collection<T> self, Iterable<? extends T> items)
	{
		// Duplicates are added if the collection allows them. Null items or a null collection
		// throw.
		for (T t : items)
			self.add(t);
	}

	/**
	 * Takes a coordinate (x,y) coordinate and converts that into a flat position
	 * @param width
	 * @param x
	 * @param y
	 * @return
	 */
	public static int twoDToOneDCoords(int width, int x, int y)
	{
		// Row-major layout: width 10, x 3, y 2 gives 23. There is no bounds check, so x >= width
		// spills into the next row.
		return y * width + x;
	}

	/**
	 * Takes a flat position and converts that into a coordinate (x,y) coordinate.
     * This is possible when using a one dimensional (flat) array instead of a 2D array.
	 * @param width Number of columns
	 * @param oneDim The flat position
	 * @param row Receives x at index 0 and y at index 1
	 */
	public static void oneDToTwoDCoords(int width, int oneDim, int[] row)
	{
		// Inverse of twoDToOneDCoords: 23 with width 10 gives x 3, y 2. row needs at least two
		// elements, and width 0 throws ArithmeticException.
		row[0] = oneDim % width;
		row[1] = oneDim / width;
	}

	/**
	 * Causes the calling thread to sleep for the given number of milliseconds
	 * @param ms
	 */
	public static void threadSleep(int ms)
	{
		try
		{
			// An interrupt ends the sleep early, and the interrupt flag stays cleared.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{

		}
	}

	/**
	 * Write the input data to a file.
	 * @param data The data to write to the file
	 * @param destFilePath The destination file path
	 * @return True if successful, false otherwise.
	 */
	public static boolean writeStringToFile(String data, String destFilePath)
	{
		boolean retval = false;
		FileOutputStream fos = null;

		try
		{
			// Any existing file is overwritten. Any exception, including null data, makes the
			// method return false.
			fos = new FileOutputStream(destFilePath);

			byte[] bytes = getBytes(data);

			fos.write(bytes, 0, bytes.length);
			fos.flush();
			fos.close();

            retval = true;
		}
		catch(Exception e)
		{
			try { if (fos != null) fos.close(); } catch (IOException ignored) { }
		}

		return retval;
	}

	/**
	 * Read the contents of the given file
	 * @param file The file to read
	 * @return String representation
	 */
	public static String readStringFromFile(String file)
	{
		// Returns null on any error and an empty string for an empty file.
		String retval = null;
		FileInputStream fis = null;

		try
		{
            fis = new FileInputStream(file);

            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            byte[] buff = new byte[256];
            while (true)
            {
                // read returns -1 at end of stream, which the check below treats as done.
                int nRead = fis.read(buff); // try to fill buffer

                if (nRead <= 0)
                    break;

                // Only the bytes read are kept, so stale bytes from an earlier read are not decoded.
                sb.write(buff, 0, nRead);
            }

            fis.close();

            retval = getString(sb.toByteArray());
		}
		catch(Exception e)
		{
			try { if (fis != null) fis.close(); } catch (IOException ignored) { }
		}

		return retval;
	}

	/**
	 * Read the contents of the given input stream
	 * @param input The input stream to read
	 * @return String representation
	 */
	public static String readStringFromInputStream(InputStream input)
	{
		// The input stream is not closed here, so the caller keeps ownership.
		String retval = null;

		try
		{
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			byte[] buff = new byte[256];
			while (true)
			{
				int nRead = input.read(buff); // try to fill buffer

				if (nRead <= 0)
					break;

				sb.write(buff, 0, nRead);
			}

			retval = getString(sb.toByteArray());
		}
		catch(Exception e)
		{

		}

		return retval;
	}

	public static byte[] readAllBytes(File file)
	{
		return readAllBytes(file.getAbsolutePath());
	}

	public static byte[] readAllBytes(String filePath)
	{
		byte[] retval = null;
		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(filePath);

			// available() is only a size hint for the initial buffer, which grows as needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(fis.available());

			byte[] buff = new byte[1024];
			while (true)
			{
				int nRead = fis.read(buff); // try to fill buffer

				if (nRead <= 0)
					break;

				bos.write(buff, 0, nRead);
			}

			retval = bos.toByteArray();

			fis.close();

		} catch (Exception e)
		{
			// Unlike the string readers, failures surface as an unchecked exception.
			try { if (fis != null) fis.close(); } catch (IOException ignored) { }
			throw new RuntimeException(e);
		}

		return retval;
	}

	public static void copy(InputStream input, OutputStream output)
	{
		// Uses a 1024-byte buffer and closes both streams.
		copy(input, output, 1024, true);
	}

	/**
	 * Copy the data from one stream to the other.  Closes the streams if requested.
	 * @param input The stream to read from
	 * @param output The stream to write to
	 */
	public static void copy(InputStream input, OutputStream output, int bufferSize, boolean closeStreams)
	{
		final int max_buffer_size = bufferSize;

		try
		{
			byte[] buff = new byte[max_buffer_size];
			while (true)
			{
				int nRead = input.read(buff);
				if (nRead <= 0)
					break;

				// Only the nRead bytes filled by this read are written.
				output.write(buff, 0, nRead);
			}

			if(closeStreams)
			{
				input.close();
				output.close();
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compresses a stream
	 * @param input
	 * @param output
	 */
	public static void compressStream(InputStream input, OutputStream output)
	{
		compressStream(input, output, 1024, true);
	}

	/**
	 * Compresses a stream
	 * @param input
	 * @param output
	 */
	public static void compressStream(InputStream input, OutputStream output, int bufferSize, boolean closeStreams)
	{
		try
		{
			final int max_buff_size = bufferSize;

			byte[] tmpBuff = new byte[max_buff_size];

			GZIPOutputStream zos = new GZIPOutputStream(output, max_buff_size);

			while (true)
			{
				int nRead = input.read(tmpBuff);
				if (nRead <= 0)
					break;

				zos.write(tmpBuff, 0, nRead);
			}

			// finish writes the gzip trailer, so the output is complete even when closeStreams is
			// false and the streams stay open.
			zos.finish();

			if(closeStreams)
			{
				input.close();
				// Closing the gzip stream also closes output.
				zos.close();
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decompresses a stream
	 * @param input
	 * @param output
	 */
	public static void decompressStream(InputStream input, OutputStream output)
	{
		decompressStream(input, output, 1024, true);
	}

	/**
	 * Decompresses a stream
	 * @param input
	 * @param output
	 */
	public static void decompressStream(InputStream input, OutputStream output, int bufferSize, boolean closeStreams)
	{
		try
		{
			final int max_buff_size = bufferSize;

			byte[] tmpBuff = new byte[max_buff_size];

			// The constructor reads the gzip header, so non-gzip input fails here with an
			// IOException, rethrown as RuntimeException.
			GZIPInputStream zis = new GZIPInputStream(input, max_buff_size);

			while (true)
			{
				int nRead = zis.read(tmpBuff);
				if (nRead <= 0)
					break;

				output.write(tmpBuff, 0, nRead);
			}

			if(closeStreams)
			{
				// Closing the gzip stream also closes input.
				zis.close();
				output.close();
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean IsNullOrEmpty(String value)
	{
		return value == null ? true : value.isEmpty();
	}

	public static boolean IsNullOrWhiteSpace(String value)
	{
		// trim strips only chars up to U+0020, so other Unicode spaces count as content.
		return value == null || value.trim().length() == 0;
	}

	public static String _invalidChar = "\\/:*?|<>";

	public static String EscapeFileName(String s)
	{
		// Replaces disallowed filesystem characters with [XXXX] where XXXX is the
		// hex value
        StringBuilder sb = new StringBuilder();
		
		for(int i= 0;i < s.length();i++)
		{
			// Each listed char becomes its 4-digit hex code: ':' (0x3A) becomes "[003A]".
			if (_invalidChar.indexOf(s.charAt(i)) > -1)
				sb.append(String.format(Locale.US, "[%04X]", ((int)s.charAt(i))));
			else
				sb.append(s.charAt(i));
		}
		
		return sb.toString();
	}
	public static String Escape(String s)
    {
    	// '&' must be replaced first, or the '&' in "&lt;" and the others would be escaped again.
    	// Null yields an empty string.
    	return  s!= null?s.replace("&", "&amp;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                        .replace("\"", "&quot;")
                        .replace("'", "&apos;"): "";
    }

	public static String getNextAvailableFileName(String filename, String destinationFolder, String extension)
	{
		int nCopies = 1;
        String result = "";
        boolean match = false;
        
        do
        {
        	// The first candidate has no suffix, then " (2)", " (3)" and so on: "scan.png", "scan
        	// (2).png". " (1)" is never produced.
        	String copy = nCopies == 1 ? "" : " (" + nCopies  + ")";
        	String destFilename = filename + copy;        	
        	File fileObj = new File(destinationFolder, destFilename + extension);	        	        	
        	match = fileObj.exists();
        	
        	if(match == true)
        	{
        		nCopies++;
        	}
        	else
        	{        		
        		result = destFilename + extension;
        	}
        } while(match == true);
        
        return result;
	}

    public static boolean SaveImage(FCProImage imageToSave, String destinationFolder, String fileName, IReporting reportSettings, IUserInfo userInfo, InspectionProfile profile, IPropertyMap deviceInfo, String checksum, Ref<File> outFile)
	{
		boolean retval = false;
		PngWriter w = null;

		try
		{
            String destFilename = getNextAvailableFileName(fileName, destinationFolder, ".png");

            File f = new File(destinationFolder, destFilename);

            // Creates missing parent folders before the PNG is written.
            f.getParentFile().mkdirs();

            if(outFile != null)
            {
                // Set before writing, so the caller receives the path even when saving fails.
                outFile.item = f;
            }

			// Add metadata
			IPropertyMap metadata = new PropertyMap();

			FCMUtils.writeCommonMetadata("TESTDATA.Image", userInfo, reportSettings.getFieldSeparator(), System.currentTimeMillis(), checksum, deviceInfo, metadata);

			metadata.setString("FiberType", profile != null ? profile.FiberType.getDisplayName() : "");
			metadata.setString("ProfileName", profile != null ? profile.Name : "");

			SSTUtils.merge(deviceInfo, metadata);

			String json = SSTUtils.writeJSON(metadata, false);

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// Encodes to PNG in memory so pngj can re-read the rows and write them with an extra
			// text chunk. Quality is ignored for lossless PNG.
			imageToSave.Image.compress(Bitmap.CompressFormat.PNG, 100, content);

			ByteArrayInputStream is = new ByteArrayInputStream(content.toByteArray());

			PngReader r = new PngReader(is);
			w = new PngWriter(f, r.imgInfo);
			w.copyChunksFrom(r.getChunksList(), 8);
			// The metadata JSON is stored as a PNG text chunk under the key "JDSUMetadata".
			w.getMetadata().setText("JDSUMetadata", json, false, false);

			while(r.hasMoreRows())
			{
				w.writeRow(r.readRow());
			}

			r.end();
			// end completes the PNG file. Rows must all be written before this call.
			w.end();

			is.close();
			content.close();

			FCMobileApp.ensureFilesVisible(f);

			retval = true;
		}
		catch(Exception e)
		{
            // Any failure returns false. A file may already exist at f by then.
            e.printStackTrace();
            if (w != null) w.close();
		}

		return retval;
	}

    public static boolean SaveImage(FCProImage imageToSave, String destinationFolder, String fileName, IReporting reportSettings, IPropertyMap deviceInfo, String checksum, Ref<File> outFile)
    {
        // userInfo and profile are null, so FiberType and ProfileName are written as empty
        // strings.
        return SaveImage(imageToSave, destinationFolder, fileName, reportSettings, null, null, deviceInfo, checksum, outFile);
    }

    public static String getMD5Hash(String input)
	{
		String retval;

		if(IsNullOrEmpty(input))
		{
			// Null and empty input both hash the literal "EMPTY_STRING", so they match the hash of
			// that text itself.
			retval = getMD5Hash("EMPTY_STRING");
		}
		else
		{
			try
			{
				MessageDigest m = MessageDigest.getInstance("MD5");
				m.reset();
				m.update(input.getBytes());

                // A 16-byte MD5 digest Base64-encodes to 24 chars, including "==" padding, with no
                // line breaks.
                retval = Base64.encodeToString(m.digest(), Base64.NO_WRAP);
			}
			catch(Exception e)
			{
				retval = null;
				FCMLog.getLogger("MD5").Warn("Error during MD5 hash", e);
			}
		}


		return retval;
	}

    public static String getReportChecksum(CombinedInspectionResult result)
    {
        String retval;

        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();

            Bitmap bmp;

            // The high then low order is part of the checksum. Absent results are skipped, so with
            // neither present the digest covers no data.
            if(result.HighMagResult != null && result.HighMagResult.Image != null)
            {
                bmp = result.HighMagResult.Image.Image;
                // Hashes the PNG encoding of each bitmap, not its raw pixels. An exception, for
                // example a missing overlay, yields null.
                m.update(getBitmapBytes(bmp));

                bmp = result.HighMagResult.Image.Overlay.Bitmap;
                m.update(getBitmapBytes(bmp));
            }

            if(result.LowMagResult != null && result.LowMagResult.Image != null)
            {
                bmp = result.LowMagResult.Image.Image;
                m.update(getBitmapBytes(bmp));

                bmp = result.LowMagResult.Image.Overlay.Bitmap;
                m.update(getBitmapBytes(bmp));
            }

            retval = Base64.encodeToString(m.digest(), Base64.NO_WRAP);
        }
        catch(Exception e)
        {
            retval = null;
            FCMLog.getLogger("MD5").Warn("Error during MD5 hash", e);
        }

        return retval;
    }

    public static String getImageChecksum(FCProImage image)
    {
        String retval;

        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();

            Bitmap bmp = image.Image;
            m.update(getBitmapBytes(bmp));

            retval = Base64.encodeToString(m.digest(), Base64.NO_WRAP);
        }
        catch(Exception e)
        {
            retval = null;
            FCMLog.getLogger("MD5").Warn("Error during MD5 hash", e);
        }

        return retval;
    }

    public static byte[] getBitmapBytes(Bitmap bmp)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);

        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    public static String[] ReadAllLines(String filePath)
	{
		File f = new File(filePath);
		String[] lines;
		FileReader fr = null;

		try
		{
			ArrayList<String> tmp = new ArrayList<String>();

			fr = new FileReader(f);

			BufferedReader reader = new BufferedReader(fr);
			String line = null;
			while( (line = reader.readLine()) != null)
			{
				tmp.add(line);
			}

			reader.close();
			fr.close();

			lines = tmp.toArray(new String[tmp.size()]);
		}
		catch(Exception e)
		{
			// Any error gives an empty array, the same result as an empty file.
			lines = new String[0];
			try { if (fr != null) fr.close(); } catch (IOException ignored) { }
		}

		return lines;
	}

	public static void WriteAllLines(String filePath, String lines[])
	{
		File f = new File(filePath);
		FileWriter fw = null;

		try
		{
			fw = new FileWriter(f);

			BufferedWriter writer = new BufferedWriter(fw);

			for(String line : lines)
			{
				writer.write(line);
				// newLine writes the platform line separator.
				writer.newLine();
			}

			writer.flush();
			writer.close();

			fw.close();
		}
		catch(Exception e)
		{
			// On error the file is deleted so no partial output remains.
			try { if (fw != null) fw.close(); } catch (IOException ignored) { }
			f.delete();
		}
	}
	
    //Convert Date to Unix time in milliseconds
  	public static long ToUnixTime(Date myDate) {        
          return myDate.getTime();
  	}	
  	
  	/// <summary>
  	/// Verify Regex "msec,TimeZoneOffsetSign"
  	/// </summary>
  	/// <param name="text"></param>
  	/// <returns></returns>
  	public static boolean IsUnixTimeString(String text) {
  		// Pattern text accepts "1000,+60", "1000,-5" or "1000,0": digits, a comma, then a signed
  		// number or a bare 0.
  		Pattern regex = Pattern.compile("[0-9]+,(([+-][0-9]+)|0)");
  		return Regex.Matches(regex, text) != 0;
  	}	
  	
  	/// <summary>
  	/// Take a date string of "msec,TimeZoneOffset,DaylightSavings" and return a Calendar
  	/// </summary>
  	/// <param name="s"></param>
  	/// <returns></returns>
  	public static Calendar FromUnixTimeString(String s) 
  	{
        long msec;
        int tzOffset=0;
        int dstOffset=0;
          
        //msec,TimeZoneOffset,DaylightSavings
        String[] timestampPart = s.split(",");

        // With three fields both offsets are taken as milliseconds. Fewer than two fields throw
        // ArrayIndexOutOfBoundsException.
        if(timestampPart.length > 2)
        {
            msec = Long.parseLong(timestampPart[0]);
            tzOffset = Integer.parseInt(timestampPart[1]);
            dstOffset = Integer.parseInt(timestampPart[2]);
        }
        else
        {
            // No DST field; the zone offset is given in minutes
            msec = Long.parseLong(timestampPart[0]);
            // Minutes to milliseconds: "0,-300" gives -18,000,000 ms.
            tzOffset  = Integer.parseInt(timestampPart[1])*60000;
        }

  	  Calendar dateObj=Calendar.getInstance(new SimpleTimeZone(tzOffset + dstOffset, "Custom"));
  	  dateObj.setTimeInMillis(msec);
      dateObj.set(Calendar.ZONE_OFFSET, tzOffset);
      dateObj.set(Calendar.DST_OFFSET, dstOffset);
      return dateObj;
  	}

    /// <summary>
    /// Format the calendar as an ISO 8601 string with milliseconds and the local zone offset
    /// </summary>
    /// <param name="date"></param>
    /// <returns></returns>
  	public static String ToISO8601String(Calendar  date)
  	{
        // Z prints the offset as "+hhmm" with no colon, such as "-0500", using the formatter's
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	    return dateFormat.format(date.getTime());
  	}

    /// <summary>
    /// Parse the timestamp formatted by <see cref="ToISO8601String"/>.
    /// Time that returns will be the local time
    /// <param name="s"></param>
    /// <returns></returns>
  	public static Calendar FromISO8601String(String s)
  	{
        Calendar calendar = Calendar.getInstance();
        // If parsing fails before the fields are set, the result stays at 0 ms since the epoch.
        calendar.setTimeInMillis(0);

        try {
            // Fixed character positions expect the layout written by ToISO8601String.
            int iYear = Integer.parseInt(s.substring(0, 4));
            int iMonth = Integer.parseInt(s.substring(5, 7)) - 1;
            int iDay = Integer.parseInt(s.substring(8, 10));

            int iHour = Integer.parseInt(s.substring(11, 13));
            int iMinutes = Integer.parseInt(s.substring(14, 16));
            int iSeconds = Integer.parseInt(s.substring(17, 19));
            int iMilliseconds = Integer.parseInt(s.substring(20, 23));

            TimeZone tz = calendar.getTimeZone();

            int iTzHours = Integer.parseInt(s.substring(23, 26));
            int iTzMinutes = Integer.parseInt(s.substring(26, 28)) * (s.charAt(23) == '-' ? -1 : 1);

            int iOffset = ((((iTzHours * 60) + iTzMinutes) * 60) * 1000);

            calendar.setTimeZone(new SimpleTimeZone(iOffset, "Custom"));
            calendar.set(iYear, iMonth, iDay, iHour, iMinutes, iSeconds);
            calendar.set(Calendar.MILLISECOND, iMilliseconds);
            // Resolve the instant in the parsed offset before switching back to the local zone.
            calendar.getTimeInMillis();
            calendar.setTimeZone(tz);
        }
        catch(Exception e)
        {

        }

        return calendar;
  	}

    /**
     * Sleep
     * @param timeMS Amount of time to sleep expressed in milliseconds
     */
    public static void sleep(long timeMS)
    {
        try {
            Thread.sleep(timeMS);
        } catch (InterruptedException e) {
            // An interrupt is printed and the sleep ends early.
            e.printStackTrace();
        }
    }
}
