package com.daldevex.fit.hacks.interop.structs;

/**
 * Outcome of a requested operation; Success is the only value that is not a failure.
 */
public enum ErrorCode {

    /**
     * Returned when the requested operation was Successful.
     */
    Success,
    /**
     * Returned when the requested operation timed out.
     */
    TimedOut,
    /**
     * Returned when the requested operation was cancelled by the user.
     */
    Cancelled,
    /**
     * Returned when the requested operation failed due to invalid arguments.
     */
    InvalidArguments,
    /**
     * Returned when the requested operation is not available.
     */
    NotAvailable,
    /**
     * Returned when the requested operation failed because of an activity error.
     */
    ActivityError,
    /**
     * Returned when the activity returns an invalid response.
     */
    InvalidResponse,
    /**
     * Returned when the activity was not found.
     */
    ActivityNotFound;

}
