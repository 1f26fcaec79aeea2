/*
 * Converts between Java values and the byte layouts of OPM device messages. Integers are read and
 * written as big-endian bytes, with overloads that switch to little-endian when reverseOrder is
 * true. Every read goes through ConvertToUnsigned, so each byte counts as 0 to 255. Decimal
 * readings use a three-byte form of sign, integer part and hundredths, and the hex helpers format
 * or parse byte arrays.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.dotnet.SmartEqualityComparer;

import java.math.BigDecimal;
import java.util.Locale;

public class OPMMessageUtils
{
	static final int BYTE_RANGE = 256;
	

	public static boolean ReadBool(byte val)
	{
		return val == 0x01;
	}

	/**
	 * Maps a signed byte to its unsigned value: -1 becomes 255 and 0x7F stays 127.
	 */
	public static short ConvertToUnsigned(byte val)
	{
		int i = val;
		if (i < 0)
		{
			 return (short)(i +  BYTE_RANGE);
		}
		return (short)i;
	}

	public static short ReadInt16(final byte[] data, int index)
	{
		// Big-endian: {0x01, 0x02} gives 258, and the cast to short makes {0xFF, 0xFF} come back
		// as -1.
		return (short)((ConvertToUnsigned(data[index])<<8) + ConvertToUnsigned(data[index + 1]));
	}

	public static short ReadInt16(final byte[] data, int index, boolean reverseOrder)
	{
		return reverseOrder ? (short)((ConvertToUnsigned(data[index + 1]) << 8) + ConvertToUnsigned(data[index])) : ReadInt16(data, index);
	}
	
	public static void WriteInt16(short s, byte[] data, int index, boolean reverseOrder)
	{
		int val = s;
		// A negative short is shifted into 0..65535 first, so -2 becomes 65534 and is written as
		// 0xFF, 0xFE in big-endian order.
		if (val < 0)
		{
			val += 65536;
		}
		if (reverseOrder)
		{
			data[index + 1] = (byte)(val / BYTE_RANGE);
			data[index] = (byte)(val % BYTE_RANGE);
		}
		else
		{
			data[index] = (byte)(val / BYTE_RANGE);
			data[index + 1] = (byte)(val % BYTE_RANGE);
		}
	}
	
	public static int ReadInt32(byte[] data, int index)
	{
		int retVal = 0;
		for (int i = 0; i < 4; i++)
		{
			// Bits shifted past 32 are discarded, so the four bytes land as two's complement:
			// {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
			retVal <<= 8;
			retVal += ConvertToUnsigned(data[index + i]);
		}
		return retVal;

	}

	public static int ReadInt32(byte[] data, int index, boolean reverseOrder)
	{
		 int retVal = 0;
		 if (reverseOrder)
	     {
			 for (int i = 0; i < 4; i++)
	         {
	            retVal <<= 8;
	            // Starts from the highest address, so {0x01, 0x00, 0x00, 0x00} gives 1 instead of
	            // 16777216.
	            retVal += ConvertToUnsigned(data[index + 3 - i]);
	         }
	     }
	     else
	     {
	        retVal = ReadInt32 ( data, index);
	     }

	    return retVal;
	}
	
	public static void WriteInt32(int value, byte[] data, int index, boolean reverseOrder)
	{
		long temp = value;
		if (temp < 0)
		{
			// Adding 2^32 makes the value non-negative, so -1 becomes 4294967295 and each modulo
			// step yields 0xFF.
			temp += 4294967296L;
		}
		for (int i = 0; i < 4; i++)
		{
			if (reverseOrder)
			{

				data[index + 3 - i] = (byte)(temp % BYTE_RANGE);
			}
			else
			{
				data[index + i] = (byte)(temp % BYTE_RANGE);
			}
			// shift down
			temp >>= 8;
		}
	}

	public static void WriteUInt32(int value, byte[] data, int index,boolean reverseOrder)
	{
		for (int i = 0; i < 4; i++)
		{
			if (reverseOrder)
			{

				// A negative value gives a negative remainder here, but its byte cast still keeps
				// the right low eight bits, and the arithmetic shift keeps the remaining bits.
				data[index + 3 - i] = (byte)(value % BYTE_RANGE);
			}
			else
			{
				data[index + i] = (byte)(value % BYTE_RANGE);
			}
			// shift down
			value >>= 8;
		}
	}




	public static long ReadInt64(byte[] data, int index)
	{
		long retVal = 0;
		for (int i = 0; i < 8; i++)
		{
			retVal <<= 8;
			retVal += ConvertToUnsigned(data[index + i]);
		}

	    return retVal;

	}

	public static void WriteInt64(long l, byte[] data, int index)
	{
	    // the low bytes of a negative long are already its two's complement bytes
	    for (int i = 0; i < 8; i++)
	    {
	       data[index + 7 - i] = (byte)(l % BYTE_RANGE);
	       l >>= 8;
	    }
        
	}

	public static double ReadDouble(byte[] data, int index)
	{
		// Three bytes: sign (0 means positive), integer part, hundredths, as WriteDouble writes
		// them. Example: {0, 12, 5} gives 12.05.
		String sVal = String.format(Locale.US, "%s%d.%02d", 
                ConvertToUnsigned(data[index]) == 0 ? "" : "-",
                ConvertToUnsigned(data[index + 1]),
                ConvertToUnsigned(data[index + 2]));

			return Double.parseDouble(sVal);
	}

	public static double ReadDouble(byte[] data, int index, boolean reverseOrder)
	{
		 double val;
	     if (reverseOrder)
	     {
	        String format = "%s%d.%02d";
	        String sVal = String.format(Locale.US,format,
                ConvertToUnsigned(data[index + 2]) == 0 ? "" : "-",
                ConvertToUnsigned(data[index + 1]),
                ConvertToUnsigned(data[index + 0]));

	         val = Double.parseDouble(sVal);
	     }
	     else
	     {
	        val = ReadDouble (data, index );
	     }

	    return val;
	}

	public static void WriteDouble(double d, byte[] data, int index)
	{
		// Scales by 100 and drops any further decimals: -3.456 becomes -345, written as sign 0x01,
		// then 3 and 45.
		int val = BigDecimal.valueOf(d).movePointRight(2).intValue();
	    boolean sign = val < 0;
	    if (sign)
	    {
	       val *= -1;
	    }

	    byte MSB = (byte)(val / 100);
	    byte LSB = (byte)(val % 100);

		data[index] = (byte) (!sign ? 0x00 : 0x01);
		data[index + 1] = MSB;
		data[index + 2] = LSB;
	}

	public static int ToInt32(byte val)
	{
		return ConvertToUnsigned(val);
	}

	// returns -32768 when val is not a number
	public static short ToInt16(Object val)
	{
	    return SmartEqualityComparer.isNumber(val) ?  (short)(int)SmartEqualityComparer.unboxNumber(val) : (short) -32768;
	}

	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each pair of hex digits forms one byte, so "0aff" gives {0x0A, (byte)0xFF}; an odd
	        // length makes the last charAt read past the end and throw.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	public static String byteArrayToHexString(byte[] b)
	{
	    String s;
	    if ( b != null)
	    {
	      int len = b.length;
	      if (len > 11) // length is taken from bytes 8-11 plus the 20 byte header
	      {
	        // Bytes 8 to 11 are read little-endian and 20 is added, then the result is capped at
	        // the array length; if bytes 8 to 11 are {4, 0, 0, 0}, 24 bytes are printed.
	        len = ((((ConvertToUnsigned(b[11]) << 0x08) + ConvertToUnsigned(b[10]) << 0x08) + ConvertToUnsigned(b[9]) << 0x08) + ConvertToUnsigned(b[8]) + 20);
	      }

	      len = (len < b.length) ? len : b.length;
	      s = new String();
	      for (int i = 0; i < len; i++)
	      {
	    	  // Masking each nibble gives exactly two lowercase hex digits per byte, so (byte)0xA5
	    	  // prints as "a5".
	    	  s += Integer.toHexString((b[i] >> 4) & 0xf);
	    	  s += Integer.toHexString(b[i] & 0xf);
	          
	      }
	    }
	    else
	    {
	      s = "NA";
	    }
	    return s;
	}
	
	
	public static String byteArrayToString(byte[] b, int length)
	{
		int len = b.length;
	    len = (length < b.length) ? length : b.length;
	    String s = new String(); ;
	    for (int i = 0; i < len; i++)
	    {
	    	// Each byte is cast straight to char, so bytes above 0x7F become characters from
	    	// U+FF80 upward rather than Latin-1.
	    	s += Character.toString((char)b[i]);
	    }
	    return s;
	  
	}

	
}
