/*
 * Carries the same locale plus bitmap, font and string data as OrcaLanguagePack, but its fields
 * are public and can be reassigned. Its font getter is named FontsData, without the get prefix.
 */
package com.daldevex.fit.smartclassfiber;

import java.util.Locale;

public class OrcaLocalePack
{
    public Locale _locale;
    public byte[] _bitmapsData;
    public byte[] _fontsData;
    public byte[] _stringsData;

    public OrcaLocalePack( Locale language, byte[] bitmapsData, byte[] fontsData, byte[] stringsData)
    {
    	_locale = language;
        _bitmapsData = bitmapsData;
        _fontsData = fontsData;
        _stringsData = stringsData;
    }

    public Locale getLanguage() { return _locale; }
    public byte[] getBitmapsData() { return _bitmapsData; }
    public byte[] FontsData() { return _fontsData; }
    public byte[] getStringsData() { return _stringsData; }
}
