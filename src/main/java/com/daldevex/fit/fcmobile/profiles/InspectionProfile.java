package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.dotnet.PropertyBag;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.microscopes.FiberInfo;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * The profile by which a fibre is inspected.
 *
 */
public class InspectionProfile implements Serializable {
    /**
     * Changing this value stops profiles serialized earlier from being deserialized.
     */
    private static final long serialVersionUID = -2030041265808505600L;
    public String Name;
    public String Notes;
    /**
     * InspectionCriteria and Metadata are final and set by every constructor, so they are never
     * null. Update their contents instead of replacing them.
     */
    public final InspectionCriteria InspectionCriteria;
    public final IProfileMetadata Metadata;

    // raw inspection parameters
    public FiberType FiberType;

    /**
     * Maximum expected cladding diameter, in microns
     */
    public double CladdingDiameter;

    /**
     * Maximum expected core diameter, in microns
     */
    public double CoreDiameter;

    /**
     * The cladding dirt sensitivity used in the inspection.
     */
    public double CladdingDirtSensitivity;

    /**
     * The cladding chip sensitivity used in the inspection.
     */
    public double CladdingChipSensitivity;

    /**
     * The ferrule dirt sensitivity used in the inspection.
     */
    public double FerruleDirtSensitivity;

    public boolean FindScratches;
    public double ScratchSensitivity;
    public boolean FindDarkScratches;
    public int MaximumNumScratches;
    public String PasswordMD5HashBase64;

    private long _uid = NewUID();

    public long getUID() {
        return _uid;
    }

    /**
     * Default profile creation; currently returns null.
     *
     * @return
     */
    public static InspectionProfile NewDefaultProfile() {
        return NewDefaultProfile(3);
    }

    /**
     * Default profile creation; currently returns null.
     *
     * @param numZones The number of zones used in the inspection.
     * @return
     */
    public static InspectionProfile NewDefaultProfile(int numZones) {
        if (numZones < 1 || numZones > 6) {
            throw new ArrayIndexOutOfBoundsException("Number of zones must be between 1 to 6, inclusive.");
        }

        return null;
    }

    /**
     * Creates a new InspectionProfile instance.
     */
    public InspectionProfile() {
        InspectionCriteria = new InspectionCriteria();
        Metadata = new ProfileMetadataImpl();
    }

    /**
     * Creates a profile from an evaluation result and imported XML.
     *
     * @param evalResult
     * @param importXml
     */
    public InspectionProfile(EvaluationResult evalResult, XMLConfiguration importXml) {
        // The criteria are built before CopyFrom runs, so zones come from evalResult even when the
        // XML has no raw inspection section.
        InspectionCriteria = new InspectionCriteria(evalResult, importXml);
        Metadata = new ProfileMetadataImpl();
        CopyFrom(evalResult, importXml);
    }

    public void CopyFrom(EvaluationResult evalResult, XMLConfiguration importXml)
    {
        if (importXml != null)
        {
            HierarchicalConfiguration xmlRawInspectionResult = importXml.configurationsAt("RawInspectionResult").isEmpty()
                    ? null : importXml.configurationAt("RawInspectionResult");
            if (xmlRawInspectionResult != null)
            {
                // No default is given, so a missing CoreDiameterUM or CladdingDiameterUM makes
                // getDouble throw. The zone reads in InspectionZone fall back to defaults instead.
                CoreDiameter = xmlRawInspectionResult.getDouble("CoreDiameterUM");
                CladdingDiameter = xmlRawInspectionResult.getDouble("CladdingDiameterUM");
            }
        }
    }

    public void CopyFrom(InspectionProfile other) {
        CopyFrom(other, true);
    }

    public void CopyFrom(InspectionProfile other, boolean includeMetadata) {
    }

    public boolean getIsReadOnly() {
        return true;
    }

    /**
     * Constructs a <see cref="FiberInfo"/> with the parameters of this profile.
     *
     * @return A <see cref="FiberInfo"/> object describing this InspectionProfile.
     */
    public FiberInfo GetFiberInfo() {
        // The fields are used as they stand, so FiberType is null if it was never set.
        return new FiberInfo(FiberType, CladdingDiameter, CoreDiameter);
    }

    /**
     * Arbitrary additional information attached to the profile, created on first use.
     */
    private PropertyBag _dotNetPropBag;

    /**
     * The bag is created on the first put. Until then every lookup returns null.
     */
    public void PutInPropertyBag(String key, Object value) {
        if (_dotNetPropBag == null) {
            _dotNetPropBag = new PropertyBag();
        }
        _dotNetPropBag.Set(key, value);
    }

    public Object GetFromPropertyBag(String key) {
        return _dotNetPropBag != null ? _dotNetPropBag.Get(key) : null;
    }

    @Override
    public String toString()
    {
        // Name can be null, so toString and getDebugInfo can return null.
        return Name;
    }

    /**
     * Gets a user-friendly description of the profile
     */
    public String getDebugInfo() {
        return toString();
    }

    public InspectionProfile Clone() {
        return Clone(true);
    }

    public InspectionProfile Clone(boolean includeMetadata) {
        return null;
    }

    public InspectionProfile Duplicate()
    {
        return null;
    }

    /**
     * This does not override Object.equals. Hash maps and equals-based collections still compare
     * profiles by reference.
     */
    public boolean Equals(InspectionProfile other) {
        return AreEqual(this, other);
    }

    /**
     * Two nulls are equal, and null against non-null is not. Otherwise both Name and UID must
     * match. When both names are null, only the UIDs are compared.
     */
    public static boolean AreEqual(InspectionProfile p1, InspectionProfile p2) {
        boolean result = true;
        if (p1 != null || p2 != null) {
            if ((p1 == null) != (p2 == null)) {
                result = false;
            } else if (p1.Name == null && p2.Name == null) {
                if (p1.getUID() != p2.getUID()) {
                    result = false;
                }
            } else if ((p1.Name == null) != (p2.Name == null)) {
                result = false;
            } else if (!p1.Name.equals(p2.Name) || p1.getUID() != p2.getUID()) {
                result = false;
            }
        }
        return result;
    }

    private static long NewUID() {
        long result = 0;
        UUID uuid = UUID.randomUUID();
        result = uuid.getLeastSignificantBits() ^ uuid.getMostSignificantBits();
        return result;
    }
}
