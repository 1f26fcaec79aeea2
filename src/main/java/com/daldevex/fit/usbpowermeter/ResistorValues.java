/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.daldevex.fit.usbpowermeter;

public class ResistorValues
{

}
