package com.daldevex.fit.fcmobile.graphix;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMappable;

import java.io.Serializable;
import java.util.Locale;

/**
 * ARGB color stored as four shorts. It is serialized through Kryo, through IObjectMap as a
 * "#AARRGGBB" string, and through Java serialization.
 */
public class Color implements IObjectMappable, Serializable, KryoSerializable
{
	
	private static final long serialVersionUID = -4129758261654909478L;
	
	public static final Color Transparent = new Color(0, 0, 0, 0);
		
	public short A;
	public short R;
	public short G;
	public short B;
	
	public Color() { }
	
	@Override
	public void read(Kryo kryo, Input input) 
	{
		// The field order must match write(), or the channels are swapped.
		A = input.readShort();
		R = input.readShort();
		G = input.readShort();
		B = input.readShort();
	}

	@Override
	public void write(Kryo kryo, Output output) 
	{
		output.writeShort(A);
		output.writeShort(R);
		output.writeShort(G);
		output.writeShort(B);
	}
	
	/**
	 * Constructs a Color with ARGB values
	 * @param a Opacity
	 * @param r Red 
	 * @param g Green
	 * @param b Blue
	 */
	public Color(short a, short r, short g, short b)
	{
		A = a;
		R = r;
		G = g;
		B = b;
	}
	
	/**
	 * Constructs a Color from Red Green Blue values (Alpha = 255)
	 * @param r Red
	 * @param g Green
	 * @param b Blue
	 */
	public Color(short r, short g, short b)
	{
		this((short)255, r, g, b);
	}
	
	/**
	 * Constructs a Color with ARGB values
	 * @param a Opacity
	 * @param r Red 
	 * @param g Green
	 * @param b Blue
	 */
	public Color(int a, int r, int g, int b)
	{
		// The values are narrowed to short without range checks. Only 0–255 fits the two-digit hex
		// form.
		A = (short)a;
		R = (short)r;
		G = (short)g;
		B = (short)b;
	}
	
	/**
	 * Constructs a Color from Red Green Blue values (Alpha = 255)
	 * @param r Red
	 * @param g Green
	 * @param b Blue
	 */
	public Color(int r, int g, int b)
	{
		// Alpha is fixed at 255, which means opaque.
		this((short)255, (short)r, (short)g, (short)b);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		// For example, A=255, R=16, G=32, B=48 gives "#FF102030". Locale.US keeps the hex digits
		// ASCII.
		return String.format(Locale.US, "#%02X%02X%02X%02X", A, R, G, B);
	}
	

	public Color(IObjectMap data)
	{
        // Parsed as long so that values with the top bit set (alpha >= 0x80) do not overflow
        int argb = (int) Long.parseLong(data.getString("ARGBString").substring(1), 16);
		// The leading '#' is dropped before parsing. "#FF102030" yields A=255, R=16, G=32, B=48.
		A = (short)((argb >> 24) & 0xff);
        R = (short)((argb >> 16) & 0xff);
        G = (short)((argb >> 8) & 0xff);
        B = (short)((argb >> 0) & 0xff);
	}
	
	/* (non-Javadoc)
	 * @see com.daldevex.fit.sst.mcosst.IObjectMappable#MapTo(com.daldevex.fit.sst.mcosst.IObjectMap)
	 */
	public void MapTo(IObjectMap data)
	{
		data.setString("ARGBString", toString());
	}
	
	/**
	 * Converts this color to a 32-bit ARGB integer
	 * @return A 32-bit ARGB integer representation of this color
	 */
	public int toARGBInt()
	{
		// With A of 128 or more, bit 31 is set and the int is negative. For example, opaque black
		// is 0xFF000000.
		return (A << 24) | (R << 16) | (G << 8) | B;
	}
	
	

}
