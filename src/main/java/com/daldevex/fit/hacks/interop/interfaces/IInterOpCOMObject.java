/*
 * Entry point of the interop API. It hands out microscope and OPM interfaces bound to their event
 * listeners, reads and writes user info and the current device, and enables interop. Results come
 * back through Ref out-parameters, and each call returns an ErrorCode.
 */
package com.daldevex.fit.hacks.interop.interfaces;

import com.daldevex.fit.hacks.interop.Ref;
import com.daldevex.fit.hacks.interop.structs.DeviceDescription;
import com.daldevex.fit.hacks.interop.structs.ErrorCode;
import com.daldevex.fit.hacks.interop.structs.UserInfo;

import java.util.List;

public interface IInterOpCOMObject {
    // Other interfaces

    IInterOpMicroscope getInterOpMicroscope(IMicroscopeEvents microscopeEvents);
    IInterOpOPM getInterOpOPM(IOPMEvents opmEvents);

    // Utility functions

    ErrorCode getUserInfo(Ref<UserInfo> userInfoRef);
    ErrorCode setUserInfo(UserInfo userInfo);
    ErrorCode getAvailableDevices(Ref<List<DeviceDescription>> deviceListRef);
    ErrorCode getDevice(Ref<DeviceDescription> deviceRef);
    ErrorCode setDevice(DeviceDescription device);

    // InterOp enabling

    ErrorCode enableInterOp();
    ErrorCode getIsInterOpActive(Ref<Boolean> isInterOpActiveRef);
}
