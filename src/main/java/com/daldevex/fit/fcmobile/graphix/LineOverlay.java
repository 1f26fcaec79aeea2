/*
 * Describes one line segment from (X1, Y1) to (X2, Y2) with pen width, color and text, and copies
 * every field to and from an IObjectMap under keys named like the fields.
 */
package com.daldevex.fit.fcmobile.graphix;

import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMappable;

import java.io.Serializable;

public class LineOverlay implements IObjectMappable, Serializable {	
	
	private static final long serialVersionUID = 9167677237856191076L;
	
	// Version
	public static final Version CurVersion = new Version("1.0");
	private Version version = CurVersion;
	
	public double X1;
	public double Y1;
	public double X2;
	public double Y2;
	public int PenWidthPx;
	public Color PenColor;
	public String Description;
	
	/**
	 * A new line starts one pixel wide; the IObjectMap constructor instead takes whatever width
	 * was stored.
	 */
	public LineOverlay() {
		this.PenWidthPx = 1;
	}
	
	public LineOverlay(IObjectMap data) {
		// The stored version replaces CurVersion, so MapTo writes back the version that was read.
		version = data.getObject("Version", Version.class);
		X1 = data.getDouble("X1");
		Y1 = data.getDouble("Y1");
		X2 = data.getDouble("X2");
		Y2 = data.getDouble("Y2");
		PenWidthPx = data.getInt("PenWidthPx");
		PenColor = data.getObject("PenColor", Color.class);
		Description = data.getString("Description");
	}

	@Override
	public void MapTo(IObjectMap data) {				
		data.setObject("Version", version);		
		data.setDouble("X1", X1);
		data.setDouble("Y1", Y1);
		data.setDouble("X2", X2);
		data.setDouble("Y2", Y2);
		data.setInt("PenWidthPx", PenWidthPx);
		data.setObject("PenColor", PenColor);
		data.setString("Description", Description);
	}
}
