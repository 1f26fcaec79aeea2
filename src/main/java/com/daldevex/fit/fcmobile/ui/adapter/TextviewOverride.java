/*
 * Sets a TextView's text to the RStringResolver localization of the given English text.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import android.widget.TextView;

public class TextviewOverride {
	public static void replace(TextView textView, String localizedName) {
		textView.setText(RStringResolver.getLocalized(localizedName));		
	}
}
