package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.dotnetcommons.treesettings.IStorageDelegate;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;

import java.util.Date;
import java.util.Random;

/**
 * Limits the number of times breadcrumbs are sent to the Google Analytics server per day
 */
public class ReporterLimit {

    /** The default limit to apply to breadcrumb reporting per day. */
    private static final int	DEFAULT_LIMIT = 1000;

    /** The default count beyond which breadcrumbs are never reported */
    private static final int	DEFAULT_MAX = 2500;

    /** Decides randomly whether to report events beyond the limit */
    private static final Random	RANDOM = new Random();

    /** The limit to apply to crumb reporting */
    private int _limit;

    /** The limit max allowed, at which point, reports are never attempted */
    private int _max;

    /** Storing this way so multiple instances of the limiter can be used and still maintain state on the sent count*/
    private IStorageProvider _provider;

    /** The stored count of crumbs sent today */
    private IStorageDelegate<Integer> _sent;

    public ReporterLimit(IStorageProvider provider) {
        this(provider, DEFAULT_LIMIT, DEFAULT_MAX);
    }

    /**
     * Creates a limiter and resets the sent count on a new day
     *
     * @param limitPerDay How many crumbs should be reported automatically every day
     * @param max How many crumbs can break the automatic limit
     */
    public ReporterLimit(IStorageProvider provider, int limitPerDay, int max) {
        _provider = provider;

        // State lives in the provider under fixed keys, so every limiter on the same provider
        // shares one count.
        _sent = provider.getStorageDelegate("GoogleAnalytics.Sent", Integer.class);

        IStorageDelegate<Integer> lastDayOfUse = provider.getStorageDelegate("GoogleAnalytics.LastDayOfUse", Integer.class);
        // Date.getDate() returns only the day of the month (1 to 31), in local time.
        int currentDay = (new Date()).getDate();

        // clear the sent count, if it is a new day
        if (lastDayOfUse.getValue(Integer.MIN_VALUE) != currentDay) {
            lastDayOfUse.setValue(currentDay);

            _sent.setValue(0);
            _provider.commit();
        }

        _limit = limitPerDay;
        _max = max;
    }

    /**
     * Checks if the new crumb can be reported,
     * using a random boolean in case the automatic limit is broken.
     */
    public boolean canReport() {
        boolean canReport = true;

        // check if too many events were reported for the day already
        int sent = _sent.getValue(0);
        // With the defaults, fewer than 1000 sent always reports, 1000 to 2499 reports about half
        // the time, and 2500 or more never reports.
        if ((_limit <= sent)) {
            if (sent < _max) {
                // the threshold has been exceeded, so start a random vote to allow some events occasionally after this limit
                canReport = RANDOM.nextBoolean();
            }
            else {
                // the max has been reached, so never report
                canReport = false;
            }
        }

        return canReport;
    }

    /** Adds an event to the sent count */
    public void send() {
        // increment the number sent
        int sent = _sent.getValue(0);

        // The count is committed on every send so it persists across instances and restarts.
        _sent.setValue(sent + 1);
        _provider.commit();
    }
}
