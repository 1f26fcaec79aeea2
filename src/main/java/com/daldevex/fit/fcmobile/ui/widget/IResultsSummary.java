/*
 * Declares no members, so implementers take on no obligations.
 */
package com.daldevex.fit.fcmobile.ui.widget;

public interface IResultsSummary {

}
