package com.daldevex.fit.fcmobile.graphix;

import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMappable;

import java.io.Serializable;

/**
 * Circle with drawing style. The mapped form carries version, geometry, pen width, pen color and
 * description, but not StrokeDashArray, so that field is null after a round trip through
 * IObjectMap.
 */
public class CircleOverlay extends Circle
						   implements IObjectMappable, Serializable
{

	private static final long serialVersionUID = 7249945943320543437L;
	
	public static final Version CurVersion = new Version("1.0");
	private Version version = CurVersion;
	
	/**
	 * PenColor and Description are left null here.
	 */
	public CircleOverlay() 
	{
		super();
		PenWidthPx = 1;
	}
	
	public CircleOverlay(double x, double y, double r, int penWidth, Color penColor)
	{
		XCenter = x;
		YCenter = y;
		Radius = r;
		PenWidthPx = penWidth;
		PenColor = penColor;
		Description = "";
	}
	
    /// <summary> 
    /// Width of the pen (in pixels) 
    /// </summary> 
    public int PenWidthPx;
 
    /// <summary> 
    /// Color of the pen 
    /// </summary> 
    public Color PenColor;
 
    /// <summary> 
    /// Dash pattern for rendering, represented by consecutive filled/unfilled steps
    /// For example, a dashed style might be 2,4 (2 pixels filled, 4 pixels unfilled, repeat).
    /// Solid line is null or empty (default)
    /// </summary> 
    public int[] StrokeDashArray;
    
    /// <summary> 
    /// Custom text or custom description of the overlay.
    /// </summary> 
    public String Description;

	/**
	 * The keys must match those written by MapTo. Version is restored from the data rather than
	 * set to CurVersion.
	 */
	public CircleOverlay(IObjectMap data)
	{
		version = data.<Version>getObject("Version", Version.class);
		XCenter =  data.getDouble("XCenter");
		YCenter = data.getDouble("YCenter");
		Radius = data.getDouble("Radius");
		PenWidthPx = data.getInt("PenWidthPx");
		PenColor = data.<Color>getObject("PenColor", Color.class);
		Description = data.getString("Description");
	}

	/* (non-Javadoc)
	 * @see com.daldevex.fit.sst.mcosst.IObjectMappable#MapTo(com.daldevex.fit.sst.mcosst.IObjectMap)
	 */
	@Override
	public void MapTo(IObjectMap data) 
	{
		data.setObject("Version", version);
		data.setDouble("XCenter", XCenter);
		data.setDouble("YCenter", YCenter);
		data.setDouble("Radius", Radius);
		data.setInt("PenWidthPx", PenWidthPx);
		data.setObject("PenColor", PenColor);
		data.setString("Description", Description);
	}
}
