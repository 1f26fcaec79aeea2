/*
 * Plain holder for the display strings of one power meter reading, with no behaviour.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

public class OPMRecord {
	public String freq;
	public String wavelength;
	public String reading;
	public String units;
	public String notes;
	public boolean hasNotes;
	public String time;
}
