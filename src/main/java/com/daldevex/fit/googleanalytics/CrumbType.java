package com.daldevex.fit.googleanalytics;

/**
 * The various types of Breadcrumbs.
 */
public enum CrumbType {
    Report,     // represents an MPC report
    Image,      // represents an MPC image
    PowerReading, // represents an OPM reading
    Share,      // represents a data sharing event
    Import,     // represents an MPC report being imported
    /**
     * Declaration order defines the ordinals. The short codes below come only from the switch.
     */
    State;      // represents an activation or upgrade event

    /**
     * Returns the short name of the crumb type
     */
    @Override
    public String toString() {
        // Each case must return its own code so that crumb types stay distinguishable once
        // printed.
        String result;
        switch (this) {
            case Report:
                result = "R";
                break;
            case Image:
                result = "I";
                break;
            case PowerReading:
                result = "P";
                break;
            case Share:
                result = "SHARE";
                break;
            case Import:
                result = "IMPORT";
                break;
            case State:
                result = "STATE";
                break;
            // No current constant reaches this branch. It applies only to a constant added without
            // a case.
            default: // telling the difference between not-defined and unknown (tho unknowns should never occur)
                result = "U";
                break;
        }
        return result;
    }
}
