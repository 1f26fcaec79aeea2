/*
 * Holds the zones and limits against which a fiber is inspected. Zones is built over the
 * active-zone stack. setNumberOfZones parks surplus zones on an inactive stack and brings them
 * back when the count grows, so their settings survive. CopyFrom replaces the active zones with
 * those built from an evaluation result and XML, and drops the parked ones.
 */
package com.daldevex.fit.fcmobile.profiles;

import com.daldevex.fit.dotnet.ReferenceCollection;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;

import java.io.Serializable;
import java.util.Stack;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * Criteria by which a fiber is inspected.
 *
 */
public class InspectionCriteria implements Serializable {
    private static final long serialVersionUID = 6771695523383713352L;
    private Stack<InspectionZone> m_activeZones = new Stack<InspectionZone>();
    private Stack<InspectionZone> m_inactiveZones = new Stack<InspectionZone>();

    /**
     * Fiber inspection zones
     */
    public final ReferenceCollection<InspectionZone> Zones = new ReferenceCollection<InspectionZone>(m_activeZones);

    /**
     * Builds the criteria from an evaluation result and imported XML.
     * @param evalResult
     * @param importXml
     */
    protected InspectionCriteria(EvaluationResult evalResult, XMLConfiguration importXml) {
        this();
        CopyFrom(evalResult, importXml);
    }

    public InspectionCriteria() {
    }

    public double MaxCoreSaturationPercent;

    public double MaxEpoxyRingGap;


    protected void CopyFrom(EvaluationResult evalResult, XMLConfiguration importXml)
    {
        // Both stacks are emptied, so zones from an earlier import cannot be revived later by
        // setNumberOfZones.
        m_activeZones.clear();
        m_inactiveZones.clear();

        for (ZoneEvaluationResult zer : evalResult.Zones)
        {

        	m_activeZones.add(new InspectionZone(zer, importXml));
        }

    }

    public void setNumberOfZones(int value) {
        if (value < 1 || value > 6) {
            throw new IllegalArgumentException("The number of zones must be between 1 and 6, inclusive");
        }

        int initialValue = m_activeZones.size();
        // Example: 3 active zones and value 5 give delta 2, so two zones are restored or created;
        // value 1 gives delta -2, so two are parked.
        int delta = value - initialValue;

        if (delta > 0) {
            // Let's move InspectionZones from inactive to active
            for (int i=0; i<delta; i++) {

                if (m_inactiveZones.size() != 0) {
                    // Stack order means the most recently parked zone returns first, so zone order
                    // stays the same across a shrink followed by a grow.
                    m_activeZones.push(m_inactiveZones.pop());
                } else {
                    InspectionZone zone = new InspectionZone();
                    m_activeZones.push(zone);
                }
            }

        } else {
            // Let's move InspectionZones from active to inactive
            for (int i=0; i<-delta; i++) {
                if( m_activeZones.size() != 0) {
                    m_inactiveZones.push(m_activeZones.pop());
                }
            }
        }
    }
}
