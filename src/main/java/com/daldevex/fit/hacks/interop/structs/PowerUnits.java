/*
 * Units in which a reading's power can be expressed and shown.
 */
package com.daldevex.fit.hacks.interop.structs;

public enum PowerUnits {

    dBm,
    dB,
    mW;

}
