/*
 * The two actions a button can be set to perform: Test or Freeze.
 */
package com.daldevex.fit.fcmobile.application.settings;

public enum ButtonBehavior
{
	Test,
	Freeze
}
