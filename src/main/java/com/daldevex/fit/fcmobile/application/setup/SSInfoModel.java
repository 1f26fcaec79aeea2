/*
 * Declares an empty class with no fields or methods.
 */
package com.daldevex.fit.fcmobile.application.setup;

public class SSInfoModel
{
}
