/*
 * Declares an empty deprecated class with no fields or methods.
 */
package com.daldevex.fit.fcmobile.application.inspection;

@Deprecated
public class MicroscopeSelector {

}
