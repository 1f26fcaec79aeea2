package com.daldevex.fit.hacks.interop.interfaces;

import com.daldevex.fit.hacks.interop.structs.ErrorCode;

/**
 * Receives the result of a request that completes later.
 */
public interface IInterOpCallback<T> {
    /**
     * Called when the requested action is done.
     * @param errorCode The return code
     * @param result The result of the action
     */
    void onResult(ErrorCode errorCode, T result);
}
