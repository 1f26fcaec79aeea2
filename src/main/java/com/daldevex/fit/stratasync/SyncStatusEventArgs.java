/*
 * Event payload that reports a sync phase, an upload count of done versus total, and optionally a
 * final result wrapped in a Ref. Its values are set in the constructors; every setter is private.
 */
package com.daldevex.fit.stratasync;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.Ref;

public class SyncStatusEventArgs extends EventArgs
{
    private SyncStatus _status;
    private int _totalUploadCount;
    private int _currentUploadCount;
    /**
     * Stays null unless the constructor that takes a SyncResult was used, so getResult can return
     * null.
     */
    private Ref<SyncResult> _result;

    public SyncStatusEventArgs(SyncStatus status, int totalUploadCount, int currentUploadCount)
    {
        _status = status;
        _totalUploadCount = totalUploadCount;
        _currentUploadCount = currentUploadCount;
    }

    /**
     * Both upload counts are zero and no result is set.
     */
    public SyncStatusEventArgs(SyncStatus syncStatus)
    {
        this(syncStatus, 0, 0);
    }

    /**
     * The counts are zero, and the result is put in a new Ref each time one of these is built.
     */
    public SyncStatusEventArgs(SyncStatus status, SyncResult result)
    {
        this(status, 0, 0);

        setResult(result);
    }

    public SyncStatus getStatus()
    {
        return _status;
    }

    private void setStatus(SyncStatus status)
    {
        _status = status;
    }

    public int getTotalUploadCount()
    {
        return _totalUploadCount;
    }

    private void setSyncStatus(int totalUploadCount)
    {
        _totalUploadCount = totalUploadCount;
    }

    public int getCurrentUploadCount()
    {
        return _currentUploadCount;
    }

    private void setCurrentUploadCount(int currentUploadCount)
    {
        _currentUploadCount = currentUploadCount;
    }

    public Ref<SyncResult> getResult()
    {
        return _result;
    }

    private void setResult(SyncResult result)
    {
        _result = new Ref<>(result);
    }
}
