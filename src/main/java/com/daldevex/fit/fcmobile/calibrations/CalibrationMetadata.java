/*
 * Carries the metadata half of a calibration: microscope name, active flag, sort index, fiber
 * type, new and copy flags, original name and a P5000i flag. It keeps a back-reference to its
 * owning Calibration, which only ResetModificationStatus reads.
 */
package com.daldevex.fit.fcmobile.calibrations;

import com.daldevex.fit.fcmobile.profiles.FiberType;

/**
 * Intermediary class for loading and storing the metadata field of a calibration
 */
public class CalibrationMetadata
{
    private Calibration _parent;
    private String _microscopeName;
    private boolean _isActive;
    private int _sortIndex;
    private FiberType _fiberType;
    /**
     * Both modification flags default to false and are cleared together by
     * ResetModificationStatus.
     */
    private boolean _isNewCalibration;
    private boolean _isCopy;
    private String _originalName;
    private boolean _isFromP5000i;

    /**
     * The constructor is package-private, so instances are created within this package, as
     * Calibration does; the boolean flags start false until set.
     */
    CalibrationMetadata(Calibration parent)
    {
        _parent = parent;
    }

    public void setMicroscopeName(String microscopeName)
    {
        _microscopeName = microscopeName;
    }
    public String getMicroscopeName()
    {
        return _microscopeName;
    }

    public void setIsActive(boolean isActive)
    {
        _isActive = isActive;
    }
    public boolean getIsActive()
    {
        return _isActive;
    }

    public void setSortIndex(int sortIndex)
    {
        _sortIndex = sortIndex;
    }
    public int getSortIndex()
    {
        return _sortIndex;
    }

    public void setFiberType(FiberType fiberType)
    {
        _fiberType = fiberType;
    }
    public FiberType getFiberType()
    {
        return _fiberType;
    }

    public void setIsNewCalibration(boolean isNewCalibration)
    {
        _isNewCalibration = isNewCalibration;
    }
    public boolean getIsNewCalibration()
    {
        return _isNewCalibration;
    }

    public void setIsCopy(boolean isCopy)
    {
        _isCopy = isCopy;
    }
    public boolean getIsCopy()
    {
        return _isCopy;
    }

    public void setOriginalName(String originalName)
    {
        _originalName = originalName;
    }
    public String getOriginalName()
    {
        return _originalName;
    }

    public void setIsFromP5000i(boolean isFromP5000i) {
        _isFromP5000i = isFromP5000i;
    }
    public boolean getIsFromP5000i()
    {
        return _isFromP5000i;
    }

    /**
     * Reset the calibration modification status; the original name becomes the parent's current name
     */
    void ResetModificationStatus()
    {
        _isNewCalibration = false;
        _isCopy = false;
        // This reads the parent's current name, so after setName("B") on a calibration first named
        // "A", the original name becomes "B".
        _originalName = _parent.getName();
    }
}
