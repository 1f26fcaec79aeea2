/*
 * Checks Version ordering: components compare numerically one at a time, so 1.2.10 is above 1.2.9;
 * a version with fewer parts sorts below one that adds a zero; a leading space is ignored when
 * parsing; and any version is greater than, but not equal to, null.
 */
package com.daldevex.fit.dotnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ordering the firmware checks rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VersionTest {

    @Test
    public void ordersByEachComponentAndTreatsMissingPartsAsLowest() {
        assertTrue(Version.lessThan(new Version("1.9.9"), new Version("2.0")));
        assertTrue(Version.greaterThan(new Version("1.2.10"), new Version("1.2.9")));
        assertTrue(Version.lessThan(new Version("1.2"), new Version("1.2.0")));
        assertTrue(Version.equal(new Version(" 3.4.5.6"), new Version(3, 4, 5, 6)));
        assertTrue(Version.greaterThan(new Version("0.1"), null));
        assertFalse(Version.equal(new Version("1.0"), null));
    }
}
