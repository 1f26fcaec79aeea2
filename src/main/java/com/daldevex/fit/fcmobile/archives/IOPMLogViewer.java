package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.fcmobile.ui.adapter.OPMRecord;

import java.io.File;

/**
 * Represents an OPMLog that can be viewed.
 *
 */
public interface IOPMLogViewer {
    /**
     * Tells whether this OPMLog is considered valid (can be viewed).
     * @return Returns whether this OPMLog is considered valid.
     */
    public boolean getIsValid();
    /**
     * Gets the list of OPMRecords represented by this OPMLog
     * @return Returns the list of OPMRecords represented by this OPMLog
     */
    public OPMRecord[] getRecords();
    /**
     * Gets the name of this OPMLog.
     * @return Gets the name of this OPMLog.
     */
    public String getName();
    /**
     * Gets the date string for this OPMLog (based on actual date).
     * @return Returns the date string for this OPMLog (based on actual date).
     */
    public String getDate();
    /**
     * Gets the File that represents this OPMLog.
     * @return Returns the File that represents this OPMLog.
     */
    public File getFile();
}
