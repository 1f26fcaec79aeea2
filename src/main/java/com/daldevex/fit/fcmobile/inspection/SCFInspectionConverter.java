/*
 * Declares an empty class with no fields or methods.
 */
package com.daldevex.fit.fcmobile.inspection;

public class SCFInspectionConverter
{
}
