/*
 * Mutable tally for one import category.
 */
package com.daldevex.fit.fcmobile.application.orca;

/**
 * Each count is a plain int that starts at zero. No setter checks its range or ties the counts
 * together, so callers must keep, for example, imported plus skipped consistent with all.
 */
public class ImportCounts
{
    private int _all;
    private int _imported;
    private int _new;
    private int _skipped;
    private int _target;

    public int getAll()
    {
        return _all;
    }
    public void setAll(int value)
    {
        _all = value;
    }

    public int getNew()
    {
        return _new;
    }
    public void setNew(int value)
    {
        _new = value;
    }

    public int getImported()
    {
        return _imported;
    }
    public void setImported(int value)
    {
        _imported = value;
    }

    public int getSkipped()
    {
        return _skipped;
    }
    public void setSkipped(int value)
    {
        _skipped = value;
    }

    public int getTarget()
    {
        return _target;
    }
    public void setTarget(int value)
    {
        _target = value;
    }
}
