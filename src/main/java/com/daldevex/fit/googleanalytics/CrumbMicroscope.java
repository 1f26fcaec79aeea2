package com.daldevex.fit.googleanalytics;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.application.settings.IP5000i;
import com.daldevex.fit.fcmobile.application.settings.IReporting;
import com.daldevex.fit.fcmobile.application.workflow.ICaptureWorkflow;
import com.daldevex.fit.fcmobile.calibrations.Calibration;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;
import com.daldevex.fit.fcmobile.microscopes.IMicroscope;
import com.daldevex.fit.fcmobile.microscopes.MagnificationType;
import com.daldevex.fit.fcmobile.microscopes.VideoFrameData;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;

import java.text.DecimalFormat;

/**
 * Represents base settings common for microscope breadcrumbs
 */
abstract class CrumbMicroscope extends CrumbDevice {
    public IMicroscope Microscope;      // the microscope being used
    public InspectionProfile Profile;		// for various parameters
    public Calibration Calibration;

    public int Focus;                       // focus reading on inspection, -1 indicates unknown focus
    public int NumberOfBits;
    public int Bitfield;

    /**
     * Creates a new microscope breadcrumb
     *
     * @param type The type of breadcrumb
     * @param microscope The microscope being used
     * @param workflow The current capture workflow
     * @param reporting Used to record auto-saving reads
     * @param p5000i Used to record if defects are searched outside the zones
     * @param isSaved If the current report is saved
     * @param isCaptureWorkflow If the crumb comes from a capture workflow
     */
    protected CrumbMicroscope(CrumbType type, IMicroscope microscope, ICaptureWorkflow workflow, IReporting reporting, IP5000i p5000i, boolean isSaved, boolean isCaptureWorkflow) {
        // getMicroscopeControlMethod must be static because it runs before this object exists.
        // reporting must be non-null, since it is dereferenced here before any null check.
        super(type, microscope, getMicroscopeControlMethod(reporting));
        Microscope = microscope;

        // workflow is always dereferenced; only microscope, profile and calibration are checked
        // below.
        Profile = workflow.getMPCSelector().getSelectedProfile();
        Calibration = workflow.getMPCSelector().getSelectedCalibration();
        // If any of the three is missing, no dictionary entries are added and the crumb is marked
        // invalid, so Reporter drops it.
        if ((Microscope != null) && (Profile != null) && (Calibration != null)) {
            VideoFrameData data = Microscope.getLastVideoFrameData();
            if (data != null) {
                Focus = data.Focus;
            }
            else {
                // -1 marks unknown focus when no video frame is available.
                Focus = -1;
            }

            // The index order is part of the reported mbit value; inserting or reordering entries
            // changes the meaning of values already collected.
            boolean[] bits = new boolean[6];
            bits[0] = Microscope.getMagnification() == MagnificationType.High;
            bits[1] = isCaptureWorkflow;
            bits[2] = isSaved;
            bits[3] = p5000i.getFindDefectsOutsideZones();
            // Bits 4 and 5 are true only for a non-HTML format and a non-Standard layout.
            bits[4] = reporting.getFormat() != ReportFormat.HTML;
            bits[5] = reporting.getLayout() != ReportLayout.Standard;

            NumberOfBits = bits.length;
            Bitfield = convertBooleanArrayToInt(bits);

            // dictionary
            DecimalFormat df = new DecimalFormat("#.##");
            // The ordinal ties the reported value to the declaration order of the fiber type enum.
            int fibertype = (Calibration.getFiberType().ordinal());
            // Profile and calibration names are sent only as MD5 hashes.
            String profileName_MD5 = Utils.getMD5Hash(Profile.Name);
            String calName_MD5 = Utils.getMD5Hash(Calibration.getName());
            // "#.##" keeps at most two decimals and drops trailing zeros, e.g. 1.236 gives "1.24"
            // and 0.50 gives "0.5". It uses the default locale's decimal separator.
            String micronsPerPixel = df.format(Calibration.getMicronsPerPixel());
            String lowMagExposure = df.format(Calibration.getLowMagExposureLive());
            _dictionary.put("ft", String.valueOf(fibertype));
            _dictionary.put("cn", calName_MD5);
            _dictionary.put("pn", profileName_MD5);
            _dictionary.put("mpp", micronsPerPixel);
            _dictionary.put("exp", lowMagExposure);

            _dictionary.put("foc", String.valueOf(Focus));
            _dictionary.put("mbit", String.valueOf(Bitfield));
        }
        else {
            IsValid = false;
        }
    }

    /**
     * Determines how this microscope's reports are saved
     *
     * @param reporting The report settings associated with this microscope's breadcrumb
     */
    private static ControlMethod getMicroscopeControlMethod(IReporting reporting) {
        // Any method not listed falls back to Manual. QuickSave is reported the same as Auto.
        ControlMethod method = ControlMethod.Manual;
        switch (reporting.getMethod()) {
            case AutoIfPass:
                method = ControlMethod.AutoIfPass;
                break;
            case QuickSave:
                method = ControlMethod.Auto;
                break;
            case Auto:
                method = ControlMethod.Auto;
                break;
        }
        return method;
    }
}
