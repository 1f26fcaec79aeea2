package com.daldevex.fit.smartclassfiber;

public enum FirmwareResult
{
    /// <summary>
    /// Firmware successfully uploaded.
    /// </summary>
    FirmwareSuccess,
    /// <summary>
    /// Firmware upload failed.
    /// </summary>
    UploadFailed,
    /// <summary>
    /// Firmware corrupt flash.
    /// </summary>
    CorruptFlash,
    /// <summary>
    /// Firmware invalid firmware.
    /// </summary>
    InvalidFirmware,
    /// <summary>
    /// Firmware no firmware.
    /// </summary>
    FirmwareNotFound,
    /// <summary>
    /// Orca only - Firmware upload failed for font file.
    /// </summary>
    FontFailure,
    /// <summary>
    /// Orca only - Firmware upload failed for bitmap file.
    /// </summary>
    BitmapFailure,
    /// <summary>
    /// Orca only - Firmware upload failed for strings file.
    /// </summary>
    StringsFailure,
    /// <summary>
    /// Starting state.
    /// </summary>
    None,
    /// <summary>
    /// Orca only - Firmware upload failed for boot file.
    /// </summary>
    BootFileFailure,
    /// <summary>
    /// Firmware connection lost
    /// </summary>
    ConnectionLost,
    /// <summary>
    /// Unknown result
    /// </summary>
    Unknown;
		
	public static FirmwareResult fromInteger(int x) {
	    switch(x) {
	    case 0:
	      return FirmwareSuccess;
	    case 1:
	      return UploadFailed;
	    case 2:
	      return CorruptFlash;
	    case 3:
	      return InvalidFirmware;
	    case 4:
	      return FirmwareNotFound;
	    case 5:
	      return FontFailure;
	    case 6:
	      return BitmapFailure;
	    case 7:
	      return StringsFailure;
	    case 8:
	      return None;
	    case 9:
	      return BootFileFailure;
	    case 10:
	      return ConnectionLost;
	    case 11:
	      return Unknown;
	    }
	    return Unknown;
	  }
}
