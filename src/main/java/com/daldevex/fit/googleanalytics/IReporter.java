package com.daldevex.fit.googleanalytics;

/**
 * A common interface to allow reporter implementations to be interchanged
 */
public interface IReporter {

    /** Reports the transaction state */
    public void recordTransaction(String key, Transaction transaction);

    /** Reports a successful action or specific event */
    public void recordBreadcrumb(ICrumb crumb);

    /** Reports an exception */
    public void recordException(Throwable e, boolean isFatal);

    /** Reports a social interaction */
    public void recordSocial(String network, String action, String target);
}
