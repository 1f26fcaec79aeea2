/*
 * Kinds a parsed Defect takes: Dirt, or Chip for anything else.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;

public enum DefectType implements Serializable
{
    	Dirt,
    	Chip
}
