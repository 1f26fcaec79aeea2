package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.fcmobile.graphix.Color;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Criteria by which zones are inspected for fiber profile automation.
 *
 */
public class InspectionZone implements Serializable {
    /**
     * Every minimum defaults to 0 and every maximum to its type's largest value, so a new zone
     * sets no limit until one is configured. Changing serialVersionUID stops zones serialized
     * earlier from being deserialized.
     */
    private static final long serialVersionUID = -3771968515030869849L;
    /**
     * The name of this inspection zone.
     */
    public String Name;

    /**
     * This stays null until an XML import sets it. CopyFrom uses null to decide whether to read
     * DetailedInspectionResult.
     */
    public Color OuterDiameterColor;

    /**
     * The outer diameter of this inspection zone.
     */
    public double OuterDiameter;

    /**
     * The inner diameter of this inspection zone.
     */
    public double InnerDiameter;


    ////////////////////////////////////////
    // General defect stuff

    /**
     * Minimum defect diameter measurable, in micrometers.
     */
    public double MinimumDefectDiameter = 0.0;

    /**
     * Maximum defect diameter measurable, in micrometers.
     */
    public double MaximumDefectDiameter = Double.MAX_VALUE;

    /**
     * The maximum allowed area of defects in the zone, in micron^2.
     */
    public double MaximumDefectAreaSum = Double.MAX_VALUE;

    /**
     * The maximum allowed number of particles in a defect inspection test.
     */
    public int MaximumNumDefectParticles = Integer.MAX_VALUE;


    ////////////////////////////////////////
    // Scratch stuff

    /**
     * The minimum width of scratches in the zone.
     */
    public double MinimumScratchWidth = 0.0;

    /**
     * The maximum width of scratches in the zone.
     */
    public double MaximumScratchWidth= Double.MAX_VALUE;

    /**
     * The maximum number of scratches in the zone.
     */
    public int MaximumNumScratches = Integer.MAX_VALUE;


    ////////////////////////////////////////
    // Dirt stuff

    /**
     * The minimum diameter for dirt counted in the zone.
     */
    public double MinimumDirtDiameter = 0.0;

    /**
     * The maximum diameter of a single dirt particle in the zone.
     */
    public double MaximumDirtDiameter = Double.MAX_VALUE;

    /**
     * The maximum sum of the diameters of the dirt group allowed in the zone.
     */
    public double MaximumDirtDiameterSum = Double.MAX_VALUE;

    /**
     * The minimum area of a single dirt particle in the zone, in micron^2.
     */
    public double MinimumDirtArea = 0.0;

    /**
     * The maximum area of a single dirt particle in the zone, in micron^2.
     */
    public double MaximumDirtArea = Double.MAX_VALUE;

    /**
     * The maximum sum of the areas of the dirt in the zone, in micron^2.
     */
    public double MaximumDirtAreaSum = Double.MAX_VALUE;

    /**
     * The maximum number of dirt particles in the zone.
     */
    public int MaximumNumDirtParticles = Integer.MAX_VALUE;


    ////////////////////////////////////////
    // Chip stuff

    /**
     * The minimum diameter for cladding chip group defect allowed in the zone.
     */
    public double MinimumChipDiameter = 0.0;

    /**
     * The maximum diameter of a single cladding chip in the zone.
     */
    public double MaximumChipDiameter = Double.MAX_VALUE;

    /**
     * The maximum sum of the diameters of the cladding chip in the zone.
     */
    public double MaximumChipDiameterSum = Double.MAX_VALUE;

    /**
     * The minimum radial extent for a single cladding chip in the zone.
     */
    public double MinimumChipRadialExtent = 0.0;

    /**
     * The maximum radial extent for a single cladding chip in the zone.
     */
    public double MaximumChipRadialExtent = Double.MAX_VALUE;

    /**
     * The maximum sum of the radial extents of the cladding chip in the zone.
     */
    public double MaximumChipRadialExtentSum = Double.MAX_VALUE;

    /**
     * The minimum area for a single cladding chip in the zone.
     */
    public double MinimumChipArea = 0.0;

    /**
     * The maximum area for a single cladding chip in the zone.
     */
    public double MaximumChipArea = Double.MAX_VALUE;

    /**
     * The maximum sum of the areas of the cladding chip in the zone.
     */
    public double MaximumChipAreaSum = Double.MAX_VALUE;

    /**
     * The maximum number of chip particles in the zone.
     */
    public int MaximumNumChipParticles = Integer.MAX_VALUE;


    /**
     * Units for sum of dirt area for this zone.  Can be "absolute" or "percentage"
     */
    public UnitType MaxDirtAreaSumUnitType;


    /**
     * Units for sum of chip area for this zone.  Can be "absolute" or "percentage"
     */
    public UnitType MaxChipAreaSumUnitType;


    /**
     * Units for sum of defect area for this zone.  Can be "absolute" or "percentage"
     */
    public UnitType MaxDefectAreaSumUnitType;


    /**
     * Creates a new InspectionZone instance.
     */
    public InspectionZone() {
    }

    /**
     * Creates a zone from an evaluation result and imported XML.
     *
     * @param copyFrom
     * @param importXml
     */
    protected InspectionZone(ZoneEvaluationResult copyFrom, XMLConfiguration importXml) {
        this();
        CopyFrom(copyFrom, importXml);
    }

    /**
     * Returns the default both when the key is missing and when the value cannot be converted to a
     * double, so a malformed entry does not abort the import.
     */
    private double _getDouble(HierarchicalConfiguration params, String key, double defaultValue)
    {
        try
        {
            defaultValue = params.getDouble(key, defaultValue);
        } catch(Exception ex) {
            // do nothing
        }
        return defaultValue;
    }

    /**
     * Name and diameters come from the evaluation result. The first ZoneDefinition whose ZoneName
     * attribute equals Name then overrides the diameters and all limits. importXml must not be
     * null here.
     */
    protected void CopyFrom(ZoneEvaluationResult copyFrom, XMLConfiguration importXml)
    {
        this.Name = copyFrom.Name;
        this.InnerDiameter = copyFrom.InnerDiameter;
        this.OuterDiameter = copyFrom.OuterDiameter;

        // When the path is absent, configurationsAt returns an empty list, so the loop is skipped
        // and the evaluation values stay.
        List<HierarchicalConfiguration> xmlZoneDefintions = importXml.configurationsAt("ZoneDefinitions.ZoneDefinition");

        for(HierarchicalConfiguration xmlZoneDef : xmlZoneDefintions) {
            String zoneName = xmlZoneDef.getString("[@ZoneName]", "");
            // Matching is exact and case-sensitive. A zone whose Name is null matches no
            // definition.
            if (zoneName == null || !zoneName.equals(this.Name))
                continue;

            // Set parameters from configuration node
            this.OuterDiameter = _getDouble(xmlZoneDef, "OdUM", 0);
            // Once a definition matches, a missing OdUM or IdUM sets that diameter to 0, not back
            // to the evaluation result's value.
            this.InnerDiameter = _getDouble(xmlZoneDef, "IdUM", 0);

            String color = xmlZoneDef.getString("Color", "");
            if (!"".equals(color))
            {
                try {
                    // A "0x" prefix becomes "#" so Android's parseColor accepts it, and any alpha
                    // is dropped. For example, "0xFF8000" becomes "#FF8000", giving red 255, green
                    // 128 and blue 0.
                    int intColor = android.graphics.Color.parseColor(color.replace("0x", "#"));
                    int red = android.graphics.Color.red(intColor);
                    int green = android.graphics.Color.green(intColor);
                    int blue = android.graphics.Color.blue(intColor);
                    this.OuterDiameterColor = new Color(red, green, blue);
                } catch(Exception ex) {
                    // Bad color, just set to black
                    this.OuterDiameterColor = new Color(0,0,0);
                }
            }

            // Any limit missing from the matched definition reverts to no limit, 0 or MAX_VALUE,
            // replacing any value this zone held before.
            this.MaximumDirtDiameter = _getDouble(xmlZoneDef, "MaxDirtDiamUM", Double.MAX_VALUE);
            this.MaximumDirtArea = _getDouble(xmlZoneDef, "MaxDirtAreaUM2", Double.MAX_VALUE);

            this.MaximumDirtDiameterSum = _getDouble(xmlZoneDef, "MaxSumDirtDiamUM2", Double.MAX_VALUE);

            this.MinimumDirtDiameter = _getDouble(xmlZoneDef, "MinDirtDiamUM", 0);
            this.MinimumDirtArea = _getDouble(xmlZoneDef, "MinDirtAreaUM2", 0);
            this.MaximumDirtAreaSum = _getDouble(xmlZoneDef, "MaxSumDirtAreaUM2", Double.MAX_VALUE);
            // getInt is not wrapped like _getDouble, so a value that is not an integer throws out
            // of CopyFrom. A missing key still gives the default.
            this.MaximumNumDirtParticles = xmlZoneDef.getInt("MaxNumDirt", Integer.MAX_VALUE);

            this.MaximumChipRadialExtent = _getDouble(xmlZoneDef, "MaxChipExtentUM", Double.MAX_VALUE);
            this.MaximumChipDiameter = _getDouble(xmlZoneDef, "MaxChipDiamUM", Double.MAX_VALUE);
            this.MaximumChipArea = _getDouble(xmlZoneDef, "MaxChipAreaUM2", Double.MAX_VALUE);
            this.MaximumChipRadialExtentSum = _getDouble(xmlZoneDef, "MaxSumChipExtentUM", Double.MAX_VALUE);
            this.MaximumChipDiameterSum = _getDouble(xmlZoneDef, "MaxSumChipDiamUM", Double.MAX_VALUE);
            this.MaximumChipAreaSum = _getDouble(xmlZoneDef, "MaxSumChipAreaUM2", Double.MAX_VALUE);
            this.MinimumChipRadialExtent = _getDouble(xmlZoneDef, "MinChipExtentUM", 0);
            this.MinimumChipArea = _getDouble(xmlZoneDef, "MinChipAreaUM2", 0);
            this.MinimumChipDiameter = _getDouble(xmlZoneDef, "MinChipDiamUM", 0);

            this.MaximumDefectDiameter = _getDouble(xmlZoneDef, "MaxDefectDiamUM", Double.MAX_VALUE);
            this.MaximumDefectAreaSum = _getDouble(xmlZoneDef, "MaxSumDefectAreaUM2", Double.MAX_VALUE);
            this.MinimumDefectDiameter = _getDouble(xmlZoneDef, "MinDefectDiamUM", 0);
            this.MaximumNumDefectParticles = xmlZoneDef.getInt("MaxNumDefect", Integer.MAX_VALUE);

            this.MaximumScratchWidth = _getDouble(xmlZoneDef, "MaxScratchWidthUM", Double.MAX_VALUE);
            this.MinimumScratchWidth = _getDouble(xmlZoneDef, "MinScratchWidthUM", 0);
            this.MaximumNumScratches = xmlZoneDef.getInt("MaxNumScratch", Integer.MAX_VALUE);

            // Only the first matching zone definition is used
            break;
        }

        // If the color wasn't found in the ZoneDefinitions, look it up in the detailed inspection result
        if (OuterDiameterColor == null) {
            // This fallback runs only when no matching definition supplied a color, including a
            // definition that matched but had no Color element.
            List<HierarchicalConfiguration> xmlInspectionZones = importXml.configurationsAt("DetailedInspectionResult.InspectionZones.InspectionZone");
            for (HierarchicalConfiguration xmlInspectionZone : xmlInspectionZones) {
                String zoneName = xmlInspectionZone.getString("[@ZoneName]", "");
                if (zoneName == null || !zoneName.equals(this.Name))
                    continue;

                String color = xmlInspectionZone.getString("[@ZoneColor]", "");
                // A missing ZoneColor attribute still yields black here. A missing Color element
                // in the definition leaves the color null instead.
                if (color != "") {
                    try {
                        int intColor = android.graphics.Color.parseColor(color.replace("0x", "#"));
                        int red = android.graphics.Color.red(intColor);
                        int green = android.graphics.Color.green(intColor);
                        int blue = android.graphics.Color.blue(intColor);
                        this.OuterDiameterColor = new Color(red, green, blue);
                    } catch (Exception ex) {
                        // Bad color, just set to black
                        this.OuterDiameterColor = new Color(0, 0, 0);
                    }
                } else {
                    // Empty color, just set to black
                    this.OuterDiameterColor = new Color(0, 0, 0);
                }

                // We've got the name and color, don't need to keep looking at other InspectionZones
                break;
            }
        }
    }


    /**
     * Returns the area of the zone, in square microns.
     */
    public double GetZoneArea() {
        // This is the ring area, pi/4 times (OD squared minus ID squared). abs keeps it positive
        // if the diameters are swapped. For example, OD 125 and ID 0 give about 12272 square
        // microns.
        return 0.25 * Math.abs(Math.PI * ((OuterDiameter * OuterDiameter) - (InnerDiameter * InnerDiameter)));
    }

    /**
     * Makes sure that no minimum is greater than its maximum.
     */
    public void CorrectMinimums() {
        // Only minimums are lowered, so maximums never change. For example, a minimum of 5 with a
        // maximum of 3 becomes 3. Sum and count limits have no minimum and are left alone.
        MinimumScratchWidth = Math.min(MinimumScratchWidth, MaximumScratchWidth);
        MinimumDefectDiameter = Math.min(MinimumDefectDiameter, MaximumDefectDiameter);
        MinimumDirtDiameter = Math.min(MinimumDirtDiameter, MaximumDirtDiameter);
        MinimumDirtArea = Math.min(MinimumDirtArea, MaximumDirtArea);
        MinimumChipDiameter = Math.min(MinimumChipDiameter, MaximumChipDiameter);
        MinimumChipArea = Math.min(MinimumChipArea, MaximumChipArea);
        MinimumChipRadialExtent = Math.min(MinimumChipRadialExtent, MaximumChipRadialExtent);
    }
}
