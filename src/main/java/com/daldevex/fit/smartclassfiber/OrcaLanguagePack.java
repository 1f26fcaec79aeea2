/*
 * Bundles a locale with its bitmap, font and string byte arrays. The arrays are stored and
 * returned as the same references, so callers share them and any change to one is seen by all
 * holders.
 */
package com.daldevex.fit.smartclassfiber;

import java.util.Locale;

public class OrcaLanguagePack 
{
	private Locale _language;
	private byte[] _bitmapsData;
	private byte[] _fontsData;
	private byte[] _stringsData;

	public OrcaLanguagePack(Locale language, byte[] bitmapsData, byte[] fontsData, byte[] stringsData)
	{
		_language = language;
		_bitmapsData = bitmapsData;
		_fontsData = fontsData;
		_stringsData = stringsData;
	}

	public Locale getLanguage() {
		return _language;
	}

	public byte[] getBitmapsData() {
		return _bitmapsData;
	}

	public byte[] getFontsData() {
		return _fontsData;
	}

	public byte[] getStringsData() {
		return _stringsData;
	}
}
