/*
 * Tests ProfileManager against the real profiles folder. A new manager seeds the shipped profiles
 * into that folder and loads them. CommitChanges writes edited profiles, deletes removed ones and
 * raises ChangesCommitted, and a second manager reads the changes back. setUp points FCMobileApp's
 * static _Application field at the Robolectric application and empties the profiles folder, so
 * each test starts with no stored profiles.
 */
package com.daldevex.fit.fcmobile.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.IEventHandler;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProfileManagerTest.QuietApp.class)
public class ProfileManagerTest
{
    /**
     * FCMobileApp without its boot; FCMConfig and the shipped assets are reached through it.
     */
    public static class QuietApp extends FCMobileApp
    {
        /**
         * Left empty, like onTerminate, so the test controls all set-up through setUp.
         */
        @Override
        public void onCreate()
        {
        }

        @Override
        public void onTerminate()
        {
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // The field is static, so null is the target passed to set; this must happen before any
        // ProfileManager is created.
        Field current = FCMobileApp.class.getDeclaredField("_Application");
        current.setAccessible(true);
        current.set(null, RuntimeEnvironment.getApplication());
        delete(new File(FCMConfig.ProfilesFolder));
    }

    private static void delete(File f)
    {
        // listFiles returns null for a missing path or a plain file, which ends the recursion;
        // children go first because File.delete removes only empty folders.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    /**
     * Copies GetProfiles into a list so tests can take its size and index into it.
     */
    private static List<InspectionProfile> list(ProfileManager store)
    {
        List<InspectionProfile> result = new ArrayList<InspectionProfile>();
        for (InspectionProfile p : store.GetProfiles())
            result.add(p);
        return result;
    }

    private static InspectionProfile find(List<InspectionProfile> profiles, String name)
    {
        for (InspectionProfile p : profiles)
            if (p.Name.equals(name))
                return p;
        // Null when no profile has that name, which is how the deletion is checked.
        return null;
    }

    @Test
    public void shippedProfilesAreSeededAndAssociatedWithTheFBPi()
    {
        List<InspectionProfile> profiles = list(new ProfileManager());

        assertTrue(profiles.size() >= 3);
        boolean smUpc = false;
        for (InspectionProfile p : profiles)
        {
            smUpc |= p.Name.startsWith("SM UPC");
            assertNotNull(p.FiberType);
            // Each seeded profile is associated with and active for FBPi, and not associated with
            // FV.
            assertTrue(p.Metadata.getIsAssociated(MicroscopeType.FBPi) && p.Metadata.getIsActive(MicroscopeType.FBPi));
            assertFalse(p.Metadata.getIsAssociated(MicroscopeType.FV));
            assertTrue(p.InspectionCriteria.Zones.size() > 0);
            for (InspectionZone z : p.InspectionCriteria.Zones)
                assertNotNull(p.Name + " " + z.Name, z.OuterDiameterColor);
        }
        assertTrue(smUpc);
        // The seeding wrote at least three files into the folder.
        assertTrue(new File(FCMConfig.ProfilesFolder).list().length >= 3);
    }

    @Test
    public void commitPersistsRaisesChangesCommittedAndIsReadBack()
    {
        ProfileManager store = new ProfileManager();
        // One-element array so the anonymous handler can count the events raised.
        final int[] raised = {0};
        store.ChangesCommitted().AddHandler(new IEventHandler() {
            public void Invoke(Object sender, EventArgs e) { raised[0]++; }
        });
        List<InspectionProfile> profiles = list(store);
        InspectionProfile kept = profiles.get(0);
        InspectionProfile deleted = profiles.get(1);
        // A second GetProfiles returns the same object, so the edits below change the manager's
        // own instance.
        assertSame(kept, list(store).get(0));

        // Edits the name, a flag, a zone field and per-microscope metadata, so the read-back
        // covers each kind of data.
        kept.Name = "Renamed, edited";
        kept.FindDarkScratches = true;
        kept.InspectionCriteria.Zones.get(0).MaximumNumDefectParticles = 7;
        kept.Metadata.setIsActive(MicroscopeType.FBPi, false);
        kept.Metadata.setSortIndex(MicroscopeType.FBPi, 9);
        // kept is saved and deleted is removed in one call.
        store.CommitChanges(Collections.singletonList(kept), Collections.singletonList(deleted));

        // One event for the whole commit, not one per profile.
        assertEquals(1, raised[0]);
        assertEquals(profiles.size() - 1, list(store).size());

        // The folder is not cleared between the two managers, so this manager reads only what
        // CommitChanges wrote.
        List<InspectionProfile> reread = list(new ProfileManager());
        assertEquals(profiles.size() - 1, reread.size());
        assertEquals(null, find(reread, deleted.Name));
        InspectionProfile back = find(reread, "Renamed, edited");
        assertTrue(back.FindDarkScratches);
        assertEquals(7, back.InspectionCriteria.Zones.get(0).MaximumNumDefectParticles);
        assertEquals(kept.InspectionCriteria.Zones.size(), back.InspectionCriteria.Zones.size());
        // Zone 1 was not edited; comparing it shows that untouched values survive the write.
        assertEquals(kept.InspectionCriteria.Zones.get(1).MaximumDefectDiameter, back.InspectionCriteria.Zones.get(1).MaximumDefectDiameter, 0);
        assertEquals(kept.InspectionCriteria.Zones.get(1).OuterDiameterColor.toARGBInt(), back.InspectionCriteria.Zones.get(1).OuterDiameterColor.toARGBInt());
        assertEquals(kept.CoreDiameter, back.CoreDiameter, 0);
        assertTrue(back.Metadata.getIsAssociated(MicroscopeType.FBPi));
        // The association is kept while the active flag, stored separately per microscope, reads
        // back as false.
        assertFalse(back.Metadata.getIsActive(MicroscopeType.FBPi));
        assertEquals(9, back.Metadata.getSortIndex(MicroscopeType.FBPi));
    }
}
