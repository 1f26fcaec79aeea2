package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Result of evaluating one inspection zone. The configuration constructor defaults every Passes
 * flag to true, but the no-argument constructor leaves them false. Fields not read from
 * configuration keep Java defaults.
 */
public class ZoneEvaluationResult implements Serializable
{
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -8730633757325557353L;
    
    /**
     * Failure bit values for ZoneResultMask; a set bit means that criterion failed. Scratch width
     * uses bit 16 (0x10000), so masks can exceed 16 bits.
     */
    public static class Bitfields
    {
        /**
         * DIRT_SUM groups summed diameter, summed area and count: 0x04 | 0x08 | 0x10 = 0x1C.
         * DIRT_MASK adds both max bits for 0x1F.
         */
        public static final int ZONE_FAIL_DIRT_SUM               = 0x001C;
        public static final int ZONE_FAIL_DIRT_MASK              = 0x001F;
        public static final int ZONE_FAIL_MAX_DIRT_DIAM          = 0x0001;
        public static final int ZONE_FAIL_MAX_DIRT_AREA          = 0x0002;
        public static final int ZONE_FAIL_SUM_DIRT_DIAM          = 0x0004;
        public static final int ZONE_FAIL_SUM_DIRT_AREA          = 0x0008;
        public static final int ZONE_FAIL_NUM_DIRT               = 0x0010;

        /**
         * CHIP_SUM is SUM_CHIP_DIAM | SUM_CHIP_AREA | NUM_CHIP = 0x200 | 0x400 | 0x800. Chip bits
         * are not contiguous: extent at 0x20 sits directly above the dirt bits.
         */
        public static final int ZONE_FAIL_CHIP_SUM       = 0xE00;
        public static final int ZONE_FAIL_CHIP_MASK      = 0xEC0;
        public static final int ZONE_FAIL_MAX_CHIP_DIAM  = 0x0040; 
        public static final int ZONE_FAIL_MAX_CHIP_EXTENT= 0x0020; 
        public static final int ZONE_FAIL_MAX_CHIP_AREA  = 0x0080; 
        public static final int ZONE_FAIL_SUM_CHIP_DIAM  = 0x0200; 
        public static final int ZONE_FAIL_SUM_CHIP_EXTENT= 0x0100; 
        public static final int ZONE_FAIL_SUM_CHIP_AREA  = 0x0400; 
        public static final int ZONE_FAIL_NUM_CHIP       = 0x0800; 

        /**
         * DEFECT_SUM is 0x2000 | 0x4000; DEFECT_MASK adds MAX_DEFECT_DIAM for 0x7000.
         */
        public static final int ZONE_FAIL_DEFECT_SUM     = 0x6000;
        public static final int ZONE_FAIL_DEFECT_MASK    = 0x7000;
        public static final int ZONE_FAIL_MAX_DEFECT_DIAM= 0x1000; 
        public static final int ZONE_FAIL_SUM_DEFECT_AREA= 0x2000; 
        public static final int ZONE_FAIL_NUM_DEFECT     = 0x4000;

        /**
         * SCRATCH_SUM and NUM_SCRATCH share 0x8000; SCRATCH_MASK adds max width for 0x18000.
         */
        public static final int ZONE_FAIL_SCRATCH_SUM    = 0x8000;
        public static final int ZONE_FAIL_SCRATCH_MASK   = 0x18000;
        public static final int ZONE_FAIL_NUM_SCRATCH    = 0x8000; 
        public static final int ZONE_FAIL_MAX_SCRATCH_WIDTH    = 0x10000;
    }

	public String Name;                         // zone name
	public double InnerDiameter;						// inner zone diameter in microns
    public double OuterDiameter;						// outer zone diameter in microns
    public boolean PassesAll;                               // true if field passes in this zone
    public boolean PassesDirt;                          // true if field passes dirt in this zone
    public boolean PassesChips;                         // true if field passes chips in this zone
    public boolean PassesDefects;                       // true if field passes defects in this zone
    public boolean PassesScratches;

    public int TotalDirtCount;								// total number of dirt particles in this zone
    public int IgnoredDirtCount;							// num particles detected but are ignored for dirt
    public double DirtAreaSum;							// sum of the area of all dirt particles in this zone
    public int TotalChipCount;								// total number of chip particles in this zone
    public int IgnoredChipCount;							// num particles detected but are ignored for chips
    public int TotalDefectCount;							// total number of defects in this zone
    public int IgnoredDefectCount;							// num particles detected but are ignored for defects
    public int TotalScratchCount;							// total number of scratches in this zone
    public int IgnoredScratchCount;							// num particles detected but are ignored for scratches
	/**
	 * Holds Bitfields failure bits; stays 0 when no mask was parsed.
	 */
	public int ZoneResultMask;

	/**
	 * True only when the ResultMask attribute was present and parsed as hexadecimal.
	 */
	public boolean UsesZoneResultMask;
        
    public double DirtDiameterSum;				// sum of the maximum diameter of all dirt particles in this zone
    public double ChipAreaSum;					// sum of the area of all chips in this zone
    public double ChipRadialExtentSum;					// sum of the radial extent of all chips in this zone
    public double ChipDiameterSum;						// sum of the maximum diameter of all chips in this zone
    public double DefectAreaSum;						// sum of the area of all defects in this zone

    public int FailedDirtCount;							// number of dirt particles in this zone that failed
    public int FailedChipCount;							// number of chips in this zone that failed
    public int FailedScratchCount;
    public int FailedDefectCount;							// number of defects in this zone that failed
    
    public boolean PassesMaxDefectDiam;
	public boolean PassesMaxDefectAreaSum;	
	public boolean PassesMaxNumDefects;		
	public boolean PassesMaxScratchWidth;
	public boolean PassesMaxNumScratches;	
	public boolean PassesMaxDirtDiam;		
	public boolean PassesMaxDirtDiamSum;	
	public boolean PassesMaxDirtArea;		
	public boolean PassesMaxDirtAreaSum;		
	public boolean PassesMaxNumDirtParticles;
	public boolean PassesMaxChipDiam;		
	public boolean PassesMaxChipDiamSum;	
	public boolean PassesMaxChipRadExt;		
	public boolean PassesMaxChipRadExtSum;	
	public boolean PassesMaxChipArea;		
	public boolean PassesMaxChipAreaSum;	
	public boolean PassesMaxNumChipParticles;

	public ZoneEvaluationResult()
	{
	}
	
	public ZoneEvaluationResult(HierarchicalConfiguration data)
	{
       Name = data.getString("[@ZoneName]", "");

       // Missing elements count as passing.
       PassesAll = data.getBoolean("Passes", true);
       PassesDirt = data.getBoolean("PassesDirt", true);
       PassesChips = data.getBoolean("PassesChips", true);
       PassesDefects = data.getBoolean("PassesDefects", true);
       PassesScratches = data.getBoolean("PassesScratches", true);

       InnerDiameter = data.getDouble("InnerDiameterUM", 0.0);
       OuterDiameter = data.getDouble("OuterDiameterUM", 0.0);

       TotalDirtCount = data.getInt("DirtParticleCount", 0);
       IgnoredDirtCount = data.getInt("IgnoredDirtParticleCount", 0);
       DirtAreaSum = data.getDouble("DirtParticleAreaUM2", 0);

       TotalChipCount = data.getInt("ChipParticleCount", 0);
       IgnoredChipCount = data.getInt("IgnoredChipParticleCount", 0);

       TotalDefectCount = data.getInt("DefectParticleCount", 0);
       IgnoredDefectCount = data.getInt("IgnoredDefectParticleCount", 0);
       
       TotalScratchCount = data.getInt("ScratchCount", 0);
       IgnoredScratchCount = data.getInt("IgnoredScratchCount", 0);

       // These defaults hold if the attribute is missing, blank or unparseable, so every
       // per-criterion flag below then reads as passing.
       ZoneResultMask = 0;
       UsesZoneResultMask = false;
       String zoneResultMaskStr = data.getString("[@ResultMask]");
       if (com.daldevex.fit.java.lang.StringUtils.isNotBlank(zoneResultMaskStr))
       {
           // mask is hexadecimal, optionally prefixed with "0x"
           if (zoneResultMaskStr.startsWith("0x"))
               zoneResultMaskStr = zoneResultMaskStr.substring(2);
           
           // Only a lowercase "0x" prefix is stripped; "0X..." or values above 0x7FFFFFFF throw
           // here and leave the mask at 0.
           try
           {
               ZoneResultMask = Integer.parseInt(zoneResultMaskStr, 16);
               // Set only after a successful parse, so a failed parse keeps both defaults.
               UsesZoneResultMask = true;
           }
           catch (NumberFormatException e)
           {
           }
       }
       // Per-criterion flags come only from the mask, not from PassesDirt and the other elements.
       // Example: mask 0x8011 fails max dirt diameter, dirt count and scratch count; all others
       // pass.
       PassesMaxDefectDiam = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_DEFECT_DIAM) == 0;
       PassesMaxDefectAreaSum = (ZoneResultMask & Bitfields.ZONE_FAIL_SUM_DEFECT_AREA) == 0;
       PassesMaxNumDefects = (ZoneResultMask & Bitfields.ZONE_FAIL_NUM_DEFECT) == 0;
       PassesMaxScratchWidth = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_SCRATCH_WIDTH) == 0;
       PassesMaxNumScratches = (ZoneResultMask & Bitfields.ZONE_FAIL_NUM_SCRATCH) == 0;
       PassesMaxDirtDiam = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_DIRT_DIAM) == 0;
       PassesMaxDirtDiamSum = (ZoneResultMask & Bitfields.ZONE_FAIL_SUM_DIRT_DIAM) == 0;
       PassesMaxDirtArea = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_DIRT_AREA) == 0;
       PassesMaxDirtAreaSum = (ZoneResultMask & Bitfields.ZONE_FAIL_SUM_DIRT_AREA) == 0;
       PassesMaxNumDirtParticles = (ZoneResultMask & Bitfields.ZONE_FAIL_NUM_DIRT) == 0;
       PassesMaxChipDiam = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_CHIP_DIAM) == 0;
       PassesMaxChipDiamSum = (ZoneResultMask & Bitfields.ZONE_FAIL_SUM_CHIP_DIAM) == 0;
       PassesMaxChipRadExt = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_CHIP_EXTENT) == 0;
       PassesMaxChipRadExtSum = (ZoneResultMask & Bitfields.ZONE_FAIL_SUM_CHIP_EXTENT) == 0;
       PassesMaxChipArea = (ZoneResultMask & Bitfields.ZONE_FAIL_MAX_CHIP_AREA) == 0;
       PassesMaxChipAreaSum = (ZoneResultMask & Bitfields.ZONE_FAIL_SUM_CHIP_AREA) == 0;
       PassesMaxNumChipParticles = (ZoneResultMask & Bitfields.ZONE_FAIL_NUM_CHIP) == 0;
	}
}
