/*
 * An import breadcrumb that records how many readings, reports, groups and images came from a
 * device, with the control method fixed to Import.
 */
package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.fcmobile.application.IDevice;

public class CrumbImport extends CrumbDevice
{
	public int NumberOfBits;
	public int Bitfield;
	public int[] ImportedItems; // readings, reports, grouped reports, images
	
	public CrumbImport(IDevice device, int readings, int reports, int groups, int images)
	{
		super(CrumbType.Import, device, ControlMethod.Import);
		this.ImportedItems = new int[]{readings, reports, groups, images};
		// Bit 0 marks readings, bit 1 reports, bit 2 groups and bit 3 images. For example, 3
		// readings and 2 images give {true, false, false, true}, so ibit is 9.
		boolean[] bitfield = new boolean[]{readings > 0, reports > 0, groups > 0, images > 0};
		this.NumberOfBits = bitfield.length;
		this.Bitfield = convertBooleanArrayToInt(bitfield);
		_dictionary.put("ibit", String.valueOf(Bitfield));
		_dictionary.put("rdni", String.valueOf(ImportedItems[0]));
		_dictionary.put("repi", String.valueOf(ImportedItems[1]));
		_dictionary.put("grpi", String.valueOf(ImportedItems[2]));
		_dictionary.put("imgi", String.valueOf(ImportedItems[3]));
	}
}
