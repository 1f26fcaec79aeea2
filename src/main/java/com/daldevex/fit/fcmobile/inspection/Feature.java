/*
 * Common base for inspected features: label, pass flag and radial extents.
 */
package com.daldevex.fit.fcmobile.inspection;

public abstract class Feature
{
        public int Label;
        public boolean Passes;
        public double MinRadialExtent;
        public double MaxRadialExtent;
}
