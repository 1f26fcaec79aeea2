package com.daldevex.fit.googleanalytics;

import android.os.Build;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.daldevex.fit.devices.UnknownDeviceException;
import com.daldevex.fit.dotnet.DelegateException;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.dotnetcommons.treesettings.IStorageProvider;
import com.daldevex.fit.fcmobile.application.VersionInfo;
import com.daldevex.fit.fcmobile.ui.adapter.LocalizationException;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.Date;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Manages reporting events to Google Analytics Android SDK.
 * Uses a singleton pattern in order to be available to static classes.
 * The {@link #Init(Tracker, IStorageProvider)} method should be called
 * first in order to use the {@link #getReporter()} method to grab the static reporter instance.
 */
public class Reporter implements IReporter {

    // Constants
    private static ILogger LOGGER = FCMLog.getLogger("Reporter");

    // Singleton
    private static IReporter REPORTER = null;

    /**
     *
     * @return Don't forget to call {@link #Init(Tracker, IStorageProvider)} first in order to avoid all logging coming from a {@link NullReporter} !
     */
    public static IReporter getReporter() {
        // Until Init runs, each call returns a new NullReporter, and everything sent to it is
        // dropped.
        if (REPORTER == null) {
            // the reporter was not initialized!
            LOGGER.Warn("Reporter was not initialized.");
            return new NullReporter();
        }

        return REPORTER;
    }

    // Fields
    private Tracker _tracker;
    private ReporterLimit _limiter;
    private String _version;

    /**
     * Reports to Google Analytics
     *
     * @param tracker   The tracker for Google
     * @param provider  The storage used by the limiter on the number of reports sent
     */
    public static void Init(Tracker tracker, IStorageProvider provider) {
        // Every call replaces the singleton, so the latest Init wins.
        ReporterLimit limiter = new ReporterLimit(provider);
        REPORTER = new Reporter(tracker, limiter);
    }



    // Constructor

    private Reporter(Tracker tracker, ReporterLimit limiter) {
        LOGGER.Debug("Created new Reporter");
        _tracker = tracker;
        _limiter = limiter;

        // cache off the version for versioning the source of the crumbs
        _version = VersionInfo.Version;

        // make this the reporter object to create a singleton pattern
        if (REPORTER == null) {
            // Only takes effect if no reporter exists yet. Init assigns REPORTER afterwards in any
            // case.
            REPORTER = this;
        }
    }



    // Methods

    /**
     * Reports an action or event
     *
     * @param crumb The breadcrumb to report
     */
    public void recordBreadcrumb(ICrumb crumb) {
        if (crumb != null) {
            // Crumbs with a null type or failing their own validity check are dropped without
            // logging.
            if ((crumb.getType() != null) && (crumb.getIsValid())) {

                // check the daily limit, if necessary
                CrumbType type = crumb.getType();
                // Only these three types are throttled. Share, Import and State are always sent,
                // but they still raise the sent count through _limiter.send().
                boolean isAPIDependent = (type == CrumbType.Report) || (type == CrumbType.Image) || (type == CrumbType.PowerReading);
                String details = crumb.toString();
                if (isAPIDependent && (!_limiter.canReport())) {
                    // Over the limit, the crumb is only logged locally with a "(!)" suffix.
                    LOGGER.Warn(details + " (!)");
                }
                else {
                    _tracker.send(MapBuilder.createEvent(_version, "Breadcrumbs", details, null).build());
                    _limiter.send();
                    LOGGER.Trace(details);
                }
            }
        }
    }

    /**
     * Report a social interaction
     *
     * @param network Actually a regular String, not just an enum.
     * @param action
     * @param target
     */
    public void recordSocial(String network, String action, String target) {
        // target may be null. Calls without a network or an action are ignored.
        if ((network != null) && (action != null)) {
            _tracker.send(MapBuilder.createSocial(network, action, target).build());
        }
    }

    /**
     * Reports an action or event
     *
     * @param name  The type of event that occurred
     * @param type  The transaction object to report
     */
    public void recordTransaction(String name, Transaction type) {
        if ((type != null) && (name != null)) {
            // the time + name is used as the transaction ID
            String transactionID = String.valueOf(new Date().getTime()) + "-" + name;

            // item: ID, name, SKU, category, price, quantity of 1, currency
            _tracker.send(MapBuilder.createItem(transactionID, type.Name, type.SKU, type.Category, type.Price, 1L,
                    "USD").build());

            // transaction: ID, affiliation, revenue, no tax, no shipping, currency
            _tracker.send(MapBuilder.createTransaction(transactionID, type.Category, type.Price, 0.0, 0.0, "USD")
                    .build());
        }
    }

    /**
     * Logs the exception to GA
     *
     * @param e         The exception to log
     * @param isFatal   If the app was closed upon the exception or if the method was exited cleanly after exception occurred
     */
    public void recordException(Throwable e, boolean isFatal) {
        if (e != null) {
            // report the cause of a DelegateException instead of the wrapper
            if ((e instanceof DelegateException) && (e.getCause() != null)) {
                e = e.getCause();
            }

            // fill out the rest of the details for the crash
            String details = ExceptionUtils.getStackTrace(e);   // Exception stacktrace
            String author;
            if (Utils.IsNullOrEmpty(e.toString()))
                author = "Unknown Exception";
            else
                author = e.toString(); // Exception name, message

            // special handling to bin and separate crashes from exceptions
            if (isFatal)
                author = "Crash -- " + author;
            else
                author = "Exception -- " + author;

            // If the stack trace is empty, nothing is sent.
            if (!Utils.IsNullOrEmpty(details)) {
                String problem = "";
                // remove the lines with only infrastructure and no actual application-specific information
                details = details.split("java.util.concurrent.Executors")[0];	// "..at java.util.concurrent.Executors$RunnableAdapter.call(Unknown Source)..."
                details = details.split("java.lang.Thread.run")[0];				// "...at java.lang.Thread.run(Unknown Source)..."

                // determine if this crash was due to a bluetooth event
                if (details.contains("Bluetooth")) {
                    author = "Exception -- Bluetooth";
                }
                // determine if this crash was due to a crumb report action
                else if (details.contains("Crumb")) {
                    author = "Exception -- Breadcrumbs";
                }

                // fill out other information to detail
                problem += "dmod_" + Build.MODEL + "~";             // device model
                problem += "dver_" + Build.VERSION.RELEASE + "~";   // device version
                problem += "stack_" + CrumbBase.escape(details) + "";    // escaped stack trace

                // special case: localization exceptions
                if (e instanceof LocalizationException) {
                    LocalizationException lex = (LocalizationException) e;
                    author = "Unlocalized Strings";
                    problem = lex.getUnlocalized();
                }
                else if (e instanceof UnknownDeviceException) {
                    UnknownDeviceException dex = (UnknownDeviceException) e;
                    author = "Unknown Devices";
                    problem = dex.getUnknownDevice();
                }

                _tracker.send(MapBuilder.createEvent(_version, author, problem, null).build());
            }
        }
    }
}
