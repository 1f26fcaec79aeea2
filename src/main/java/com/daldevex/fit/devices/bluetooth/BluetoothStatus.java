package com.daldevex.fit.devices.bluetooth;

/**
 * Enumeration that represents the potential Bluetooth states.
 */
public enum BluetoothStatus {
        OFF,
        ON,
        CONNECTED;

        /**
        * Static function that returns a BluetoothStatus object
        * based on the integer representation.
        *
        * @param x Integer representation of a value from enumeration of BluetoothStatus type.
        * @return Association BluetoothStatus type, or null if unknown
        */
        public static BluetoothStatus fromInteger(int x) {
                BluetoothStatus status;

                // 0, 1 and 2 follow declaration order; any other value yields null.
                switch(x) {
                        case 0:
                                status = OFF;
                                break;
                        case 1:
                                status = ON;
                                break;
                        case 2:
                                status = CONNECTED;
                                break;
                        default:
                                status = null;
                                break;
                }

                return status;
        }

        /**
         * Static function that returns a BluetoothStatus object
         * based on the string representation (case-insensitive comparison)
         *
         * @param string String representation of a value from enumeration of BluetoothStatus type.
         * @return Association BluetoothStatus type
         */
        public static BluetoothStatus fromString(String string) {
         // Comparison ignores case, and an unknown string yields null. A null argument throws
         // NullPointerException.
         return string.equalsIgnoreCase("OFF") ? OFF : string.equalsIgnoreCase("ON") ? ON : string.equalsIgnoreCase("CONNECTED") ? CONNECTED : null;
        }
}
