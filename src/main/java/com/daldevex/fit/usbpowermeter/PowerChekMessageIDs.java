/*
 * Holds the one-byte message IDs that go in the first byte of PowerChek messages. Discovery, for
 * example, writes GetPCBASerialNumber as byte 0 of an 8-byte request and matches
 * GetPCBASerialNumber_Resp against byte 0 of each reply. Each _Resp constant equals the ID of its
 * request, so a reply is recognised by echoing the ID it answers.
 */
package com.daldevex.fit.usbpowermeter;

public final class PowerChekMessageIDs {
	/**
	 * IDs of 0x80 and above lie outside Java's signed byte range, so they need the cast and are
	 * stored as negative values; comparisons with received bytes still match because those bytes
	 * are signed the same way.
	 */
	public static final byte SetReadingsFrozenState = (byte)0xC1;
	public static final byte GetReadingsFrozenState = (byte)0xC0;
	public static final byte SetSelectedTip = 0x27;	
	public static final byte GetSelectedTip = 0x28;
	public static final byte GetDeviceTips = 0x31;
	public static final byte AddTip = 0x29;
	public static final byte AddTip_Resp = 0x29;
	public static final byte DeleteTip = 0x30;
	public static final byte DeleteTip_Resp = 0x30;
	public static final byte SetPowerUnits = 0x41;
	public static final byte GetReadingValues = 0x11;
	public static final byte PowerChekScreenCal = (byte)0xB2;
	public static final byte SetWaveRef = 0x45;
	public static final byte GetWaveRef = 0x46;
	public static final byte SetLowLimit = 0x47;
	public static final byte GetLowLimit = 0x48;
	public static final byte GetPCBASerialNumber = 0x78;
	public static final byte GetPCBASerialNumber_Resp = 0x78;
	public static final byte SetPCBASerialNumber = 0x77;
	public static final byte GetProductInfo = 0x76;
	public static final byte GetBTModuleInfo = 0x79;
	public static final byte GetBTModuleInfo_Resp = 0x79;
	public static final byte BluetoothName = (byte)0x87;
	public static final byte GetManufacturingDate = 0x74;
	public static final byte GetDeviceTips_Resp = 0x31;
	public static final byte BluetoothHeartbeat = (byte)0xB3;
	public static final byte FreezeReadingEvent = (byte)0xC2;
	public static final byte StoredValueEvent = (byte)0xC3;
	public static final byte GetBluetoothStatus = (byte)0x80;
	public static final byte GetBluetoothStatus_Resp = (byte)0x80;
	public static final byte EnableBluetooth = (byte)0xAB;
	public static final byte DisableAutoPowerOff = (byte)0xAE;
	public static final byte Echo = (byte)0xAC;
}
