/*
 * Identifies hardware by vendor ID, product ID and an optional interface ID, with equality and
 * hashing over all three so it can serve as a hash-set key; it also formats and parses a
 * "VID_…&PID_…" text form.
 */
package com.daldevex.fit.devices;

import com.daldevex.fit.java.lang.StringUtils;

import java.util.Locale;

/// <summary>
/// Used to identify hardware devices
/// </summary>
public class HardwareID {
    public int VID;
    public int PID;
    public String InterfaceID;

    public static HardwareID None = new HardwareID(0, 0);

    @Override
    public boolean equals(Object obj){
        return (obj instanceof HardwareID &&
                ((HardwareID)obj).VID == VID &&
                ((HardwareID)obj).PID == PID &&
                (InterfaceID == null ? ((HardwareID)obj).InterfaceID == null : InterfaceID.equals(((HardwareID)obj).InterfaceID)));
    }

    /**
     * Same test as equals, but with no type check; a null argument throws NullPointerException.
     */
    public static boolean Equals(HardwareID left, HardwareID right) {
        return left.VID == right.VID && left.PID == right.PID
                && (left.InterfaceID == null ? right.InterfaceID == null : left.InterfaceID.equals(right.InterfaceID));
    }

    public HardwareID (int vid, int pid) {
        this(vid, pid, null);
    }

    public HardwareID(int vid, int pid, String interfaceID) {
        VID = vid;
        PID = pid;
        InterfaceID = interfaceID;
    }

    @Override
    public int hashCode(){
        // Example: VID 0x1234, PID 0x5678 gives 0x12345678, then XOR with the interface hash, or
        // with 0 when it is null.
        return ((VID << 16) | PID) ^ (InterfaceID != null ? InterfaceID.hashCode() : 0);
     }

    @Override
    public String toString() {
        if (StringUtils.isBlank(InterfaceID)) {
            // %4X pads with spaces, not zeros, to width 4 in upper-case hex, so VID 0x403 prints
            // as "VID_ 403".
            return String.format(Locale.US, "VID_%1$4X&PID_%2$4X", VID, PID);
        } else {
            return String.format(Locale.US, "VID_%1$4X&PID_%2$4X&%3$s", VID, PID, InterfaceID);
        }
    }

    /**
     * Never returns null; a single part gives 0/0, and a hex error after VID is parsed leaves PID
     * at 0; for example "VID_0403&PID_6001" gives 0x403 and 0x6001, and a null string throws.
     */
    public static HardwareID tryParse(String vidAndPidString) {
        HardwareID hid = new HardwareID(0,0);
        String vid, pid;
        String[] parts = vidAndPidString.split("&");
        if (parts.length > 2) {
            hid.InterfaceID = parts[2];
        }
        if (parts.length > 1) {
            try {
                vid = parts[0].replace("VID_","");
                pid = parts[1].replace("PID_","");
                hid.VID = Integer.parseInt(vid, 16);
                hid.PID = Integer.parseInt(pid, 16);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return hid;
    }
}
