package com.daldevex.fit.googleanalytics;

/**
 * An interface for all the breadcrumbs to adopt
 */
public interface ICrumb {
    /** What type of crumb is this */
    public CrumbType getType();

    /** All subclass breadcrumbs will implement this to be used for data transmission */
    public String toString();

    /** If all the required fields for this crumb are filled out */
    public boolean getIsValid();
}
