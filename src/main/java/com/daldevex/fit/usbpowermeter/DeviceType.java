/*
 * Lists the known power meter models and converts a numeric type code to one of them.
 */
package com.daldevex.fit.usbpowermeter;

public enum DeviceType
{
    Unknown, MP_60, VP_60, Baracuda, Remora, MP_80, VP_80, BaracudaHP, RemoraHP, HP3_60, HP3_80, ORCA, OLP87, PowerChek;

    /**
     * Codes 0 to 13 map to the constants in declaration order, so each code equals that constant's
     * ordinal(); e.g. 4 gives Remora.
     */
    public static DeviceType fromInt(int x)
    {
        switch(x)
        {
            case 0:
                return Unknown;
            case 1:
                return MP_60;
            case 2:
                return VP_60;
            case 3:
                return Baracuda;
            case 4:
                return Remora;
            case 5:
                return MP_80;
            case 6:
                return VP_80;
            case 7:
                return BaracudaHP;
            case 8:
                return RemoraHP;
            case 9:
                return HP3_60;
            case 10:
                return HP3_80;
            case 11:
                return ORCA;
            case 12:
                return OLP87;
            case 13:
                return PowerChek;
        }
        // Any other code, such as 14 or -1, gives null rather than Unknown.
        return null;
    }
}
