package com.daldevex.fit.devices.network;

/**
 * Encryption schemes a network can use; NONE means no encryption.
 */
public enum EncryptionType {
	
		/**
		* No encryption
		*/
	    NONE,

	    /**
	     * WPA Encryption
	     */
	    WPA,

	    /**
	     * WPA2 Encryption
	     */
	    WPA2,

	    /**
	     * WEP Encryption
	     */
	    WEP
}
