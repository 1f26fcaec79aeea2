/*
 * Battery state of a Pacu with fixed integer codes 0 to 4. It converts from those codes and from
 * word tokens, and it produces display text.
 */
package com.daldevex.fit.fcmobile.application.pacu;

import java.util.Locale;

public enum  BatteryStatus
{
    /// <summary>
    /// Pacu is charging
    /// </summary>
    Charging(0),

    /// <summary>
    /// Pacu is discharging
    /// </summary>
    Discharging(1),

    /// <summary>
    /// Pacu battery is fully charged
    /// </summary>
    ChargeComplete(2),

    /// <summary>
    /// Pacu is not detecting a battery
    /// </summary>
    NoBattery(3),

    /// <summary>
    /// Pacu failed to read battery status
    /// </summary>
    Error(4);

    /**
     * The code returned by toInteger and switched on by toString; it matches declaration order.
     */
    private int value;

    private BatteryStatus(int i)
    {
        value = i;
    }

    public int toInteger()
    {
        return value;
    }

    /**
     * Any code outside 0 to 4 maps to Error, so fromInteger(7) returns Error and the method never
     * returns null.
     */
    public static BatteryStatus fromInteger(int x) {
        BatteryStatus status;
        switch(x) {
            case 0:
                status = BatteryStatus.Charging;
                break;
            case 1:
                status = BatteryStatus.Discharging;
                break;
            case 2:
                status = BatteryStatus.ChargeComplete;
                break;
            case 3:
                status = BatteryStatus.NoBattery;
                break;
            case 4:
                status = BatteryStatus.Error;
                break;
            default:
                status = BatteryStatus.Error;
                break;
        }
        return status;
    }

    @Override
    public String toString() {
        String s;
        switch(this.value) {
            case 0:
                s = "Charging";
                break;
            case 1:
                s = "Discharging";
                break;
            case 2:
                s = "Fully Charged";
                break;
            case 3:
                s = "No Battery";
                break;
            case 4:
                s = "Error";
                break;
            default:
                s = "Error";
                break;
        }
        return s;
    }

    /**
     * Matching ignores case through Locale.US upper-casing, so "complete" gives ChargeComplete.
     * Any unlisted text, including display strings such as "Fully Charged", gives Error. A null
     * argument throws NullPointerException.
     */
    public static BatteryStatus fromString(String x) {
        BatteryStatus status;
        switch(x.toUpperCase(Locale.US)) {
            case "CHARGING":
                status = BatteryStatus.Charging;
                break;
            case "DISCHARGING":
                status = BatteryStatus.Discharging;
                break;
            case "COMPLETE":
                status = BatteryStatus.ChargeComplete;
                break;
            case "NOBATTERY":
                status = BatteryStatus.NoBattery;
                break;
            case "ERROR":
                status = BatteryStatus.Error;
                break;
            default:
                status = BatteryStatus.Error;
                break;
        }
        return status;
    }
}
