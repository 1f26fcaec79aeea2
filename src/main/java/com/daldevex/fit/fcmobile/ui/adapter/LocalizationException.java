/*
 * Checked exception for a string that has no localized resource, carrying the original unlocalized
 * text next to the message.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

public class LocalizationException extends Exception {

	private static final long serialVersionUID = 6425237382107975837L;
	private final String _unlocalized;

	public LocalizationException(String detailMessage, String unlocalized, Throwable throwable) {
		super(detailMessage, throwable);
		_unlocalized = unlocalized;
	}

	public LocalizationException(String detailMessage, String unlocalized) {
		super(detailMessage);
		_unlocalized = unlocalized;
	}

	@Override
	public String toString() {
		// Returns only the message when one is set, without the class-name prefix that
		// Throwable.toString adds.
		return (getMessage() != null) ? getMessage() : super.toString();
	}

	public String getUnlocalized() {
		return _unlocalized;
	}
}
