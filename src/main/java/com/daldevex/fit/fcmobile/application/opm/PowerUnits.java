/*
 * Units for power readings, each with a fixed integer code (dBm 0, dB 1, mW 2) used to convert to
 * and from ints.
 */
package com.daldevex.fit.fcmobile.application.opm;

public enum PowerUnits	
{
    dBm(0),
    dB(1),
    mW(2);

    private int value;
    PowerUnits(int value){
    	this.value = value;
    }
    public int toInteger(){
    	return this.value;
    }
    /**
     * Any code outside 0 to 2, e.g. 7, falls back to dBm instead of throwing.
     */
    public static PowerUnits fromInteger(int x){
    	switch(x){
    		case 0:
    			return dBm;
    		case 1:
    			return dB;
    		case 2:
    			return mW;
    	}
    	return dBm;
    }
    @Override
    public String toString(){
    	String retval;
    	switch(this){
    		case dBm: 
    			retval = "dBm";
    			break;
    		case dB: 
    			retval = "dB";
    			break;
    		case mW:
    			retval = "mW";
    			break;
    		default:
    			retval = "Unknown";
    			break;
    	}
    	return retval;
    }
}
