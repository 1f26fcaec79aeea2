/*
 * Unchecked exception for mapping and serialization failures, with the usual message and cause
 * constructor forms.
 */
package com.daldevex.fit.sst.mcosst;

public class MCOSSTException extends RuntimeException {
    public MCOSSTException() {
    }

    public MCOSSTException(String msg){
        super(msg);
    }

    public MCOSSTException(Throwable cause){
        super(cause);
    }

    public MCOSSTException(String msg, Throwable cause){
        super(msg, cause);
    }
}
