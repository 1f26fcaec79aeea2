package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnet.Version;

public class FirmwareData {
	public Version _version;
    
    // <summary>
    // Version of firmware
    // </summary>
    public Version getVersion() {
        return _version;
    }

    public byte[] _data;
    
    // <summary>
    //  parameter of Firmware Data
    // </summary>
    public byte[] getData() {
        return _data;
    }

    public FirmwareData(byte[] Data, Version Version) {
        _data = Data;
        _version = Version;
    }
}
