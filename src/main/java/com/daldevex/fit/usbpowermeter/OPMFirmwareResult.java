/*
 * Lists the outcomes a firmware upgrade can report, one constant each.
 */
package com.daldevex.fit.usbpowermeter;

public enum OPMFirmwareResult
{
	Success,
	FirmwareLoadFailed,
	UnableToInitializeDFU,
	EraseFlashError,
	FlashDeviceError,
	CreateHexFile,
	Canceled,
	NoUpgrade,
	CannotUpgradeOverBluetooth,
}
