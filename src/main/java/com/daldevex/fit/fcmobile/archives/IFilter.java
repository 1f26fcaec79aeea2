package com.daldevex.fit.fcmobile.archives;

/**
 * Represents a Filter for the Archive.
 *
 */
public interface IFilter extends Comparable<IFilter> {
    /**
     * If true, it can be assumed that this filter does nothing.
     * @return Returns if this Filter is "trivial" (does nothing).
     */
    public boolean isTrivial();
    /**
     * Returns true if the given item matches this filter.
     * @param item The item to check.
     * @return Returns true if the given item matches this filter, false
     *         otherwise.
     */
    public boolean contains(IArchivable item);
    /**
     * Gets the value that this Filter is filtering on.
     * @return Returns the value that this Filter is filtering on.
     */
    public Object getFilter();
}
