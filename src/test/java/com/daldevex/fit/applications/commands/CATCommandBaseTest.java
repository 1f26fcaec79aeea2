package com.daldevex.fit.applications.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A command is supported until its strategy says otherwise, as MultiFiberWorkflow does for capture. */
public class CATCommandBaseTest
{
    @Test
    public void aCommandIsSupportedUntilItsStrategySaysNo()
    {
        CATActionCommand command = new CATActionCommand(this, "Capture", () -> { });
        assertTrue(command.getIsSupported());
        command.getIsSupportedStrategy().setBaseValue(false);
        assertFalse(command.getIsSupported());
    }
}
