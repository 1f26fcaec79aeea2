/*
 * The two kinds a Scratch can carry: Light or Dark.
 */
package com.daldevex.fit.fcmobile.inspection;

import java.io.Serializable;

public enum ScratchType implements Serializable
{
	Light, 
	Dark
}
