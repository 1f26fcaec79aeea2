package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnet.Version;

////<summary>Maintains Information of Tiny</summary>
public class TinyInfo {

    /// <summary>
    /// Return whether it is a pass
    /// </summary>
    public boolean _pass;
    /// <summary>
    /// Return the version of the unit as sent by the device
    /// </summary>
    /// <remarks>Will be null if not available</remarks>
    public Version _version;

    /**
     * The fields are also public. Pass defaults to false and version to null until set.
     */
    public void setPass(boolean pass) {
        _pass = pass;
    }

    public boolean getPass() {
        return _pass;
    }

    public void setVersion(Version version) {
        _version = version;
    }

    public Version getVersion() {
        return _version;
    }
}
