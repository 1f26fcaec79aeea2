/*
 * Callback that receives a Reading from the power meter.
 */
package com.daldevex.fit.hacks.interop.interfaces;

import com.daldevex.fit.hacks.interop.structs.Reading;

public interface IOPMEvents {
    void onReadingReceived(Reading reading);
}
