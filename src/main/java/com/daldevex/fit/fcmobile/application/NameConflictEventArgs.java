package com.daldevex.fit.fcmobile.application;

import com.daldevex.fit.dotnet.EventArgs;

/// <summary>
/// Provides details and the attached resolution for a name conflict event.
/// </summary>
public class NameConflictEventArgs extends EventArgs
{
    /// <summary>
    /// The name that is conflicting.
    /// </summary>
    private String _name;
    /// <summary>
    /// The name that is conflicting.
    /// </summary>
    public String getName() { return _name; }
    private void setName(String value) { _name = value; }
    /// <summary>
    /// The renamed name for the conflict.
    /// </summary>
    private String _nameRenamed;
    /// <summary>
    /// The renamed name for the conflict.
    /// </summary>
    public String getNameRenamed() { return _nameRenamed; }
    private void setNameRenamed(String value) { _nameRenamed = value; }
    /// <summary>
    /// The number of remaining conflicts.
    /// </summary>
    private int _remainingConflictCount;
    /// <summary>
    /// The number of remaining conflicts.
    /// </summary>
    public int getRemainingConflictCount() { return _remainingConflictCount; }
    private void setRemainingConflictCount(int value) { _remainingConflictCount = value; }
    /// <summary>
    /// The resolution for the conflict.
    /// </summary>
    private NameConflictResolution _resolution;
    /// <summary>
    /// The resolution for the conflict.
    /// </summary>
    public NameConflictResolution getResolution() { return _resolution; }
    /**
     * Resolution and RepeatResolution have the only public setters, so they are the values a
     * handler can write back into these args.
     */
    public void setResolution(NameConflictResolution value) { _resolution = value; }
    /// <summary>
    /// If true, then the assigned Resolution should be used to resolve the remaining conflict.
    /// </summary>
    private boolean _repeatResolution;
    /// <summary>
    /// If true, then the assigned Resolution should be used to resolve the remaining conflict.
    /// </summary>
    public boolean isRepeatResolution() { return _repeatResolution; }
    public void setRepeatResolution(boolean value) { _repeatResolution = value; }

    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="value">The name that is conflicting.</param>
    /// <param name="nameRenamed">The renamed name for the conflict.</param>
    /// <param name="remaining">The number of remaining conflicts.</param>
    public NameConflictEventArgs(String value, String nameRenamed, int remaining) 
    {
        // Resolution starts as null and RepeatResolution as false until a handler sets them.
        _name = value;
        _nameRenamed = nameRenamed;
        // The count is stored as given; nothing rejects zero or negative values.
        _remainingConflictCount = remaining;
    }
}
