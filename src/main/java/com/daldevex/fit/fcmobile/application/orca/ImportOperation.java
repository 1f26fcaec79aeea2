package com.daldevex.fit.fcmobile.application.orca;

import com.daldevex.fit.dotnet.PseudoWaitHandle;
import com.daldevex.fit.dotnet.Ref;
import com.daldevex.fit.fcmobile.application.NameConflictResolution;
import com.daldevex.fit.fcmobile.application.dataImport.DataOperationStatus;
import com.daldevex.fit.smartclassfiber.StoredGroupInfo;
import com.daldevex.fit.smartclassfiber.StoredImageInfo;
import com.daldevex.fit.usbpowermeter.OPMRecord;

import java.util.ArrayList;

/**
 * Shared state for one import run, package-private. It does no work itself: callers fill the item
 * lists, advance the counters and read them back.
 */
class ImportOperation
{
    private ImportCounts _singleInspectionCounts;
    private ImportCounts _groupedInspectionCounts;
    private ImportCounts _inspectionGroupCounts;
    private ImportCounts _captureImageCounts;
    private ImportCounts _opmRecordCounts;
    /**
     * Overall tally kept beside the per-category counters. Nothing here sums the others into it,
     * so callers must keep it in step.
     */
    private ImportCounts _allItemsCounts;
    private ArrayList<String> _failures;
        /**
         * Exceptions are kept apart from the failure names above, so a failure can be recorded
         * with or without an exception.
         */
        private ArrayList<Exception> _exceptions;
    private int _fileNameConflictCount;
    /**
     * Held as a Ref so that every holder of the same Ref sees one chosen conflict resolution.
     */
    private Ref<NameConflictResolution> _fileConflictResolution;
    private DataOperationStatus _status;
    private boolean _cancel;
        private PseudoWaitHandle _operationCompletedHandle;
    private ArrayList<StoredImageInfo> _singleInspections;
    private ArrayList<StoredGroupInfo> _inspectionGroups;
    private ArrayList<StoredImageInfo> _capturedImages;
    /**
     * New OPM records are kept as strings, separate from the OPMRecord objects in the next list.
     */
    private ArrayList<String> _newOPMRecords;
    private ArrayList<OPMRecord> _opmRecords;


    /**
     * Only the counters and the failure and exception lists are allocated here. The item lists,
     * conflict resolution and status stay null until a setter is called, so callers must set them
     * before reading.
     */
    public ImportOperation()
    {
        _singleInspectionCounts = new ImportCounts();
        _groupedInspectionCounts = new ImportCounts();
        _inspectionGroupCounts = new ImportCounts();
        _captureImageCounts = new ImportCounts();
        _opmRecordCounts = new ImportCounts();
        _allItemsCounts = new ImportCounts();
        _failures = new ArrayList<String>();
        _exceptions = new ArrayList<Exception>();
    }

    public ImportCounts getSingleInspectionCounts()
    {
        return _singleInspectionCounts;
    }

    public ImportCounts getGroupedInspectionCounts()
    {
        return _groupedInspectionCounts;
    }

    public ImportCounts getGroupCounts()
    {
        return _inspectionGroupCounts;
    }

    public ImportCounts getCaptureImageCounts()
    {
        return _captureImageCounts;
    }

    public ImportCounts getOPMRecordCounts()
    {
        return _opmRecordCounts;
    }

    public ImportCounts getAllItemsCounts()
    {
        return _allItemsCounts;
    }

    /**
     * Returns the live list, so adding to it records a failure on this operation itself.
     */
    public ArrayList<String> getFailedItems()
    {
        return _failures;
    }

        public ArrayList<Exception> getExceptions()
        {
            return _exceptions;
        }

    /**
     * Starts at zero and changes only through the setter below; nothing here counts conflicts
     * automatically.
     */
    public int getFileNameConflictCount()
    {
        return _fileNameConflictCount;
    }
    public void setFileNameConflictCount(int value)
    {
        _fileNameConflictCount = value;
    }

    public Ref<NameConflictResolution> getFileConflictResolution()
    {
        return _fileConflictResolution;
    }
    public void setFileConflictResolution(Ref<NameConflictResolution> value)
    {
        _fileConflictResolution = value;
    }

    public DataOperationStatus getStatus()
    {
        return _status;
    }
    public void setStatus(DataOperationStatus value)
    {
        _status = value;
    }

    public boolean getCancel()
    {
        return _cancel;
    }
    /**
     * A plain flag with no effect inside this class. Whoever runs the import must read it through
     * getCancel to stop.
     */
    public void setCancel(boolean value)
    {
        _cancel = value;
    }

    public PseudoWaitHandle getOperationCompletedHandle()
    {
        return _operationCompletedHandle;
    }

    public ArrayList<StoredImageInfo> getSingleInspections()
    {
        return _singleInspections;
    }
    /**
     * Stores the caller's list itself, so later changes to that list show through the getter.
     */
    public void setSingleInspections(ArrayList<StoredImageInfo> value)
    {
        _singleInspections = value;
    }

    public ArrayList<StoredGroupInfo> getInspectionGroups()
    {
        return _inspectionGroups;
    }
    public void setInspectionGroups(ArrayList<StoredGroupInfo> value)
    {
        _inspectionGroups = value;
    }

    public ArrayList<StoredImageInfo> getCapturedImages()
    {
        return _capturedImages;
    }
    public void setCapturedImages(ArrayList<StoredImageInfo> value)
    {
        _capturedImages = value;
    }

    public ArrayList<String> getNewOPMRecords()
    {
        return _newOPMRecords;
    }
    public void setNewOPMRecords(ArrayList<String> value)
    {
        _newOPMRecords = value;
    }

    public ArrayList<OPMRecord> getOPMRecords()
    {
        return _opmRecords;
    }
    public void setOPMRecords(ArrayList<OPMRecord> value)
    {
        _opmRecords = value;
    }
}
