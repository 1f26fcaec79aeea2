package com.daldevex.fit.googleanalytics;

/**
 * An empty implementation of the {@link IReporter} to be used as a default when the {@link Reporter}
 * has not been initialized
 */
public class NullReporter implements IReporter {

    /**
     * Every method discards its input, so callers can report before Init without checks.
     */
    @Override
    public void recordBreadcrumb(ICrumb crumb) {

    }

    @Override
    public void recordSocial(String network, String action, String target) {

    }

    @Override
    public void recordTransaction(String key, Transaction transaction) {

    }

    @Override
    public void recordException(Throwable ex, boolean isFatal) {

    }
}
