package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.workflow.ITestWorkflow;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A breadcrumb with information about an MPC report
 */
public class CrumbReport extends CrumbMicroscope {
    public int Result;			    // ErrorCode, or overall Pass (1) or Fail (0)
    public List<Integer> ZoneMasks; // all zone masks from this report
    public Long TimeElapsed;		// test time in milliseconds

    /**
     * Creates a new MPC report breadcrumb
     *
     * @param microscope        The P5000i MPC microscope
     * @param test              The current MPC test workflow
     * @param format            Used to record the report format, layout and saving method
     * @param p5000i            Used to determine if P5000i features were enabled
     * @param isSaved           Used to record if this report was saved or not
     * @param isCaptureWorkflow Used to record if the report comes from a capture workflow
     * @param cir               Used to determine the result of the report and the zone result masks
     */
    protected CrumbReport(IMicroscope microscope,
                          ITestWorkflow test,
                          IReporting format,
                          IP5000i p5000i, boolean isSaved, boolean isCaptureWorkflow, CombinedInspectionResult cir) {
        // cir is always dereferenced below, even when super marked the crumb invalid.
        super(CrumbType.Report, microscope, test, format, p5000i, isSaved, isCaptureWorkflow);

        // A non-None error code replaces pass/fail, so Result holds either that error code or 1/0.
        if (cir.ErrorCode != ErrorCode.None)
            Result = cir.ErrorCode.toInteger();
        else
            Result = (cir.CombinedEvaluation.PassesAll ? 1 : 0); // pass or fail

        // Must be non-null, because it is unboxed when converted to seconds below.
        TimeElapsed = cir.AuxInfoPersistent.GetLong("TestTimeMS");

        // zone masks are only recorded when no error occurred
        if (cir.ErrorCode == ErrorCode.None) {
            // collect the zone result masks
            ZoneMasks = new ArrayList<Integer>();
            // Only zones that use a result mask contribute.
            for (ZoneEvaluationResult zone : cir.CombinedEvaluation.Zones) {
                if (zone.UsesZoneResultMask)
                    ZoneMasks.add(zone.ZoneResultMask);
            }

            // mask count followed by the comma separated masks
            int remaining = ZoneMasks.size();
            String masks = String.format(Locale.US, "%d,", ZoneMasks.size());
            for (int mask : ZoneMasks) {
                masks += String.valueOf(mask);
                remaining--;
                if (remaining > 0)
                    masks += ",";
            }
            _dictionary.put("mask", masks);
        }

        // dictionary
        DecimalFormat _df = new DecimalFormat("#.##");
        // Example: 1234 ms gives 1.234 s, sent as "1.23".
        Float timeElapsedSec = TimeElapsed / 1000f; // sec
        String timeElapsed = _df.format(timeElapsedSec);
        _dictionary.put("res", String.valueOf(Result));
        _dictionary.put("itim", timeElapsed);
    }
}
