/*
 * Holds one microscope calibration: a display name, live and still exposures for high and low
 * magnification, a microns-per-pixel scale, raw focus values and a deletion flag. Microscope name,
 * fiber type, active state, sort index and original name live in a CalibrationMetadata owned by
 * the calibration, and the matching accessors here forward to it. Both constructors mark the
 * calibration active with sort index -1 and record the starting name as the original name.
 * SortComparator orders lists by sort index, then by name.
 */
package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.fcmobile.profiles.FiberType;

import java.util.Comparator;
import java.util.Locale;

/**
 * Represents a calibration.
 */
public class Calibration
{
    /**
     * Orders calibrations by sort index, then by name.
     */
    public static final Comparator<Calibration> SortComparator = new Comparator<Calibration>()
    {
        @Override
        public int compare(Calibration lhs, Calibration rhs)
        {
            // The sign of the difference gives the order; e.g. indexes 2 and 5 give -3, putting
            // lhs first. Calibrations left at the default -1 tie and fall back to the name.
            int sortDiffernce = lhs.getMetaData().getSortIndex() - rhs.getMetaData().getSortIndex();
            if (sortDiffernce == 0)
            {
                return lhs.getName().compareTo(rhs.getName());
            }
            return sortDiffernce;
        }
    };

    private String _name;
    private String _microscopeName;
    private String _originalName;
    private double _highMagExposureLive;
    private double _lowMagExposureLive;
    private double _highMagExposureStill;
    private double _lowMagExposureStill;
    private double _micronsPerPixel;
    private FiberType _fiberType;
    private double _nominalRawFocus;
    private double _minRawFocus;

    // Fields that are stored in the metadata of a calibration
    private CalibrationMetadata _metadata = new CalibrationMetadata(this);

    /**
     * Creates a new Calibration.
     */
    public Calibration()
    {
        // Set default values for the metadata
        _metadata.setIsActive(true);
        // With -1, the calibration sorts ahead of any calibration with a non-negative index under
        // SortComparator.
        _metadata.setSortIndex(-1);

        _name = new String();
        _metadata.setOriginalName(new String());

        // Defaults are an exposure of 15 for all four modes and a scale of 1.0 micron per pixel;
        // the raw focus values stay 0.
        _highMagExposureLive = 15;
        _lowMagExposureLive = 15;
        _highMagExposureStill = 15;
        _lowMagExposureStill = 15;

        _micronsPerPixel = 1.0;
    }

    public Calibration(String microscopeName, String name, double claddingDiameterUM, double coreDiameterUM,
                       double highMagExpLive, double highMagExpStill, double lowMagExpLive, double lowMagExpStill, double mpp,
                       FiberType fiberType)
    {
        // Set default values for the metadata
        _metadata.setIsActive(true);
        _metadata.setSortIndex(-1);

        _metadata.setMicroscopeName(microscopeName);
        _name = name;
        // The original name starts equal to the name. setName later changes only _name, so the two
        // differ after a rename until ResetModificationStatus copies the current name back.
        _metadata.setOriginalName(name);

        _highMagExposureLive = highMagExpLive;
        _lowMagExposureLive = lowMagExpLive;
        _highMagExposureStill = highMagExpStill;
        _lowMagExposureStill = lowMagExpStill;

        _micronsPerPixel = mpp;

        _metadata.setFiberType(fiberType);
    }

    public CalibrationMetadata getMetaData()
    {
        return _metadata;
    }

    //region Accessors
    public void setName(String name)
    {
        _name = name;
    }
    public String getName()
    {
        return _name;
    }
    public void setMicroscopeName(String microscopeName)
    {
        // The microscope name is stored only in the metadata, not in this class's own fields.
        _metadata.setMicroscopeName(microscopeName);
    }
    public String getMicroscopeName() { return _metadata.getMicroscopeName(); }

    public void setFiberType(FiberType fiberType)
    {
        _metadata.setFiberType(fiberType);
    }
    public FiberType getFiberType()
    {
        return _metadata.getFiberType();
    }
    public void setHighMagExposureLive(double highMagExposureLive)
    {
        _highMagExposureLive = highMagExposureLive;
    }
    public double getHighMagExposureLive()
    {
        return _highMagExposureLive;
    }
    public void setHighMagExposureStill(double highMagExposureStill)
    {
        _highMagExposureStill = highMagExposureStill;
    }
    public double getHighMagExposureStill()
    {
        return _highMagExposureStill;
    }
    public void setLowMagExposureLive(double lowMagExposureLive)
    {
        _lowMagExposureLive = lowMagExposureLive;
    }
    public double getLowMagExposureLive()
    {
        return _lowMagExposureLive;
    }
    public void setLowMagExposureStill(double lowMagExposureStill)
    {
        _lowMagExposureStill = lowMagExposureStill;
    }
    public double getLowMagExposureStill()
    {
        return _lowMagExposureStill;
    }
    public void setMicronsPerPixel(double micronsPerPixel)
    {
        _micronsPerPixel = micronsPerPixel;
    }
    public double getMicronsPerPixel()
    {
        return _micronsPerPixel;
    }
    public void setIsMarkedForDeletion(boolean isMarkedForDeletion)
    {
        _isMarkedForDeletion = isMarkedForDeletion;
    }
    public boolean getIsMarkedForDeletion()
    {
        return _isMarkedForDeletion;
    }

    /**
     * Defaults to false; neither constructor sets it.
     */
    private boolean _isMarkedForDeletion;
    public void setNominalRawFocus(double nominalRawFocus)
    {
        _nominalRawFocus = nominalRawFocus;
    }
    public double getNominalRawFocus()
    {
        return _nominalRawFocus;
    }

    public void setMinRawFocus(double minRawFocus)
    {
        _minRawFocus = minRawFocus;
    }
    public double getMinRawFocus()
    {
        return _minRawFocus;
    }
    //endregion Accessors

    @Override
    public String toString()
    {
        return _name;
    }

    public String getDebugInfo()
    {
        // Locale.US keeps the output independent of the device locale; e.g. "Tip (3, 00A1B2C3)",
        // with the hash as eight uppercase hex digits padded with zeros.
        return String.format(Locale.US, "%s (%s, %08X)", _name, _metadata.getSortIndex(), hashCode());
    }
}
