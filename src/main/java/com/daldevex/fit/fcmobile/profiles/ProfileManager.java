/*
 * Loads inspection profiles from XML files in one folder once, keeps them in memory and writes
 * them back on commit. GetProfiles fills the shared _profiles list and _files map on its first
 * call, seeding the folder from the app assets if it is missing. CommitChanges calls it first so
 * both are filled, renames the files of removed profiles, writes added ones, then raises
 * ChangesCommitted. readProfile and writeProfile map one profile to and from one XML document, and
 * the add helpers leave out limits still at their "none" values. Both public methods lock this
 * instance, so a load and a commit never interleave.
 */
package com.daldevex.fit.fcmobile.profiles;

import android.content.res.AssetManager;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.graphix.Color;
import com.daldevex.fit.fcmobile.inspection.EvaluationResult;
import com.daldevex.fit.fcmobile.microscopes.MicroscopeType;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.fcmobile.xml.XmlHelper;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The default profile store: one XML file per profile in FCMConfig.ProfilesFolder, seeded from the
 * assets under "profiles/" when that folder does not exist yet.
 *
 * A file is the profile part of the microscope's inspection XML, which
 * InspectionProfile(EvaluationResult, XMLConfiguration) reads (RawInspectionResult,
 * DetailedInspectionResult zones, ZoneDefinitions), plus ProfileName and FiberKind as in that XML,
 * the profile settings sent to the microscope under their command names, and a Metadata element
 * with one Microscope entry (Type, IsActive, SortIndex) per microscope type the profile fits.
 */
public class ProfileManager implements IProfileStore
{
    private final ILogger Logger = FCMLog.getLogger(this);

    /**
     * Asset subfolder that seedFromAssets lists and copies from.
     */
    private static final String ASSETS_FOLDER = "profiles";

    /**
     * Invoked once at the end of every CommitChanges call.
     */
    private final EventHandlerDelegate _changesCommitted = new EventHandlerDelegate();
    /**
     * Read once here from FCMConfig.ProfilesFolder; later changes to that setting are not seen by
     * this instance.
     */
    private final String _profilesDir;
    /**
     * Loaded on first use; GetProfiles hands out these same instances every time.
     */
    private ArrayList<InspectionProfile> _profiles;
    /**
     * The file each profile was read from or last written to, so a renamed profile leaves no old file.
     */
    private final IdentityHashMap<InspectionProfile, File> _files = new IdentityHashMap<InspectionProfile, File>();

    public ProfileManager()
    {
        _profilesDir = FCMConfig.ProfilesFolder;
    }

    @Override
    public EventHandlerDelegate ChangesCommitted()
    {
        return _changesCommitted;
    }

    @Override
    public synchronized Iterable<InspectionProfile> GetProfiles()
    {
        // Null only before the first load; afterwards the list stays non-null even if empty, so
        // files put into the folder by other means later are not picked up.
        if (_profiles == null)
        {
            _profiles = new ArrayList<InspectionProfile>();
            File dir = new File(_profilesDir);
            seedFromAssets(dir);

            // list() returns null when the folder does not exist or cannot be read; the cache then
            // stays empty.
            String[] fileList = dir.list();
            if (fileList != null)
            {
                // Sorting makes the load order follow file names, e.g. "A_B.xml" before "B.xml",
                // whatever order the file system returns.
                Arrays.sort(fileList);
                for (String fileName : fileList)
                {
                    // Backups of deleted profiles end in ".xml.bak" and are skipped
                    if (!fileName.endsWith(".xml"))
                        continue;
                    File file = new File(dir, fileName);
                    try
                    {
                        InspectionProfile profile = readProfile(file);
                        _profiles.add(profile);
                        // Remembering the source file lets CommitChanges delete it when the
                        // profile is later saved under a new name.
                        _files.put(profile, file);
                    }
                    catch (Exception e)
                    {
                        // One unreadable file does not keep the others from loading
                        Logger.Error("Could not read profile " + file.getAbsolutePath(), e);
                    }
                }
            }
            Logger.Debug("Loaded {0} profiles from {1}", _profiles.size(), _profilesDir);
        }
        // A copy, so callers cannot add to or remove from the cache; the profile objects
        // themselves are shared.
        return new ArrayList<InspectionProfile>(_profiles);
    }

    /**
     * Deletions first (the file is renamed to ".xml.bak", as the calibration store does), then
     * saves; ChangesCommitted is raised after both.
     */
    @Override
    public void CommitChanges(Iterable<InspectionProfile> added, Iterable<InspectionProfile> removed)
    {
        synchronized (this)
        {
            // Makes sure _profiles and _files are loaded; without it _profiles would still be null
            // on a first call.
            GetProfiles();
            File dir = new File(_profilesDir);
            // mkdirs also returns false when the folder already exists, so isDirectory keeps that
            // case from warning.
            if (!dir.mkdirs() && !dir.isDirectory())
                Logger.Warn("Could not create profile folder {0}", dir.getAbsolutePath());

            if (removed != null)
            {
                for (InspectionProfile p : removed)
                {
                    // A profile never loaded or saved has no mapped file, so its path is rebuilt
                    // from its current name.
                    File file = _files.remove(p);
                    if (file == null)
                        file = fileFor(p);
                    _profiles.remove(p);
                    File backup = new File(file.getAbsolutePath() + ".bak");
                    // A missing file is skipped quietly; a failed rename is only logged and the
                    // profile is still dropped from the cache.
                    if (file.exists() && !file.renameTo(backup))
                        Logger.Warn("Failed to rename \"{0}\" to \"{1}\"", file.getAbsolutePath(), backup.getAbsolutePath());
                }
            }

            if (added != null)
            {
                for (InspectionProfile p : added)
                {
                    // The path comes from the current name, so a renamed profile is written to a
                    // new file.
                    File file = fileFor(p);
                    try
                    {
                        // A failed write leaves the map and list as they were, so the profile
                        // keeps its old file and entry.
                        writeProfile(p, file);
                    }
                    catch (Exception e)
                    {
                        Logger.Error("Could not write profile " + file.getAbsolutePath(), e);
                        continue;
                    }
                    // Example: "Old" renamed to "New" writes New.xml, the map hands back Old.xml,
                    // and Old.xml is deleted.
                    File oldFile = _files.put(p, file);
                    if (oldFile != null && !oldFile.equals(file))
                        oldFile.delete();
                    // Saving an existing profile again must not add a second entry to the cache.
                    if (!_profiles.contains(p))
                        _profiles.add(p);
                }
            }
        }

        // Raised after the lock is released, and raised even when some writes failed.
        _changesCommitted.Invoke(this, EventArgs.Empty);
    }

    /**
     * The file name is the profile name with "/" replaced, so "A/B" is stored as "A_B.xml".
     */
    private File fileFor(InspectionProfile p)
    {
        return new File(_profilesDir, p.Name.replace("/", "_") + ".xml");
    }

    /**
     * Copies the shipped profiles only when the folder is missing, so profiles the user deleted
     * do not come back.
     */
    private void seedFromAssets(File dir)
    {
        // An existing folder, even an empty one, is never seeded again.
        if (dir.exists())
            return;
        if (!dir.mkdirs() && !dir.isDirectory())
        {
            Logger.Warn("Could not create profile folder {0}", dir.getAbsolutePath());
            return;
        }
        Logger.Debug("No profiles folder on disk; copying from application assets...");
        try
        {
            // The asset list comes from the running application's AssetManager.
            AssetManager assets = FCMobileApp.getCurrent().getAssets();
            String[] names = assets.list(ASSETS_FOLDER);
            if (names == null)
                return;
            for (String name : names)
            {
                // Only ".xml" assets are copied, under the same file name.
                if (name.endsWith(".xml"))
                    Utils.copy(assets.open(ASSETS_FOLDER + "/" + name), new FileOutputStream(new File(dir, name)));
            }
        }
        catch (IOException e)
        {
            // An IOException stops the copy of the remaining files; since the folder now exists,
            // later calls do not seed it again.
            Logger.Error("Could not copy the shipped profiles", e);
        }
    }

    private InspectionProfile readProfile(File file) throws Exception
    {
        // A fresh configuration per file, so no values carry over between profiles.
        XMLConfiguration xml = new XMLConfiguration();
        // Names may hold commas, which would otherwise split a value into a list
        xml.setDelimiterParsingDisabled(true);
        xml.load(file);

        // The constructor reads the inspection parts from the XML; the fields below are then set
        // from their own keys.
        InspectionProfile profile = new InspectionProfile(new EvaluationResult(xml), xml);
        String fileName = file.getName();
        // Without ProfileName the name is the file name minus ".xml", e.g. "A_B.xml" gives "A_B".
        profile.Name = xml.getString("ProfileName", fileName.substring(0, fileName.length() - ".xml".length()));
        profile.FiberType = FiberType.getFiberType(xml.getString("FiberKind", "SIMPLEX"));
        profile.Notes = xml.getString("Notes", null);

        // The dotted key reads MaxCoreSaturationPercent inside the RawInspectionResult element;
        // missing numbers here read as 0.
        profile.InspectionCriteria.MaxCoreSaturationPercent = xml.getDouble("RawInspectionResult.MaxCoreSaturationPercent", 0);
        profile.InspectionCriteria.MaxEpoxyRingGap = xml.getDouble("MaxEpoxyRingGap", 0);
        profile.CladdingDirtSensitivity = xml.getDouble("CladdingDirtSensitivity", 0);
        profile.CladdingChipSensitivity = xml.getDouble("CladdingChipSensitivity", 0);
        profile.FerruleDirtSensitivity = xml.getDouble("FerruleDirtSensitivity", 0);
        profile.ScratchSensitivity = xml.getDouble("ScratchSensitivity", 0);
        profile.FindScratches = xml.getBoolean("FindScratches", false);
        profile.FindDarkScratches = xml.getBoolean("FindDarkScratches", false);
        profile.MaximumNumScratches = xml.getInt("MaximumScratches", 0);

        // A profile is associated only with the microscope types its file lists
        for (HierarchicalConfiguration mic : xml.configurationsAt("Metadata.Microscope"))
        {
            // valueOf throws on an unknown type name, which fails the whole file; GetProfiles then
            // logs it and skips that profile.
            MicroscopeType type = MicroscopeType.valueOf(mic.getString("[@Type]"));
            profile.Metadata.setIsAssociated(type, true);
            // IsActive defaults to true and SortIndex to 0 when the attribute is absent.
            profile.Metadata.setIsActive(type, mic.getBoolean("[@IsActive]", true));
            profile.Metadata.setSortIndex(type, mic.getInt("[@SortIndex]", 0));
        }
        return profile;
    }

    private void writeProfile(InspectionProfile p, File file) throws Exception
    {
        // A new DOM per write; the whole file is rebuilt from the profile each time.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("InspectionProfile");
        doc.appendChild(root);

        addText(root, "ProfileName", p.Name);
        // A null fiber type is written as Simplex.
        addText(root, "FiberKind", (p.FiberType != null ? p.FiberType : FiberType.Simplex).name());
        // Notes is left out when null, and readProfile then reads it back as null.
        if (p.Notes != null)
            addText(root, "Notes", p.Notes);
        addNumber(root, "MaxEpoxyRingGap", p.InspectionCriteria.MaxEpoxyRingGap);
        addNumber(root, "CladdingDirtSensitivity", p.CladdingDirtSensitivity);
        addNumber(root, "CladdingChipSensitivity", p.CladdingChipSensitivity);
        addNumber(root, "FerruleDirtSensitivity", p.FerruleDirtSensitivity);
        addNumber(root, "ScratchSensitivity", p.ScratchSensitivity);
        addText(root, "FindScratches", Boolean.toString(p.FindScratches));
        addText(root, "FindDarkScratches", Boolean.toString(p.FindDarkScratches));
        addText(root, "MaximumScratches", Integer.toString(p.MaximumNumScratches));

        Element raw = addElement(root, "RawInspectionResult");
        addNumber(raw, "CoreDiameterUM", p.CoreDiameter);
        addNumber(raw, "CladdingDiameterUM", p.CladdingDiameter);
        addNumber(raw, "MaxCoreSaturationPercent", p.InspectionCriteria.MaxCoreSaturationPercent);

        // The zone list (names and diameters) is read from the detailed result, the limits from
        // the zone definitions
        Element zones = addElement(addElement(root, "DetailedInspectionResult"), "InspectionZones");
        Element definitions = addElement(root, "ZoneDefinitions");
        for (InspectionZone z : p.InspectionCriteria.Zones)
        {
            // Each channel becomes two hex digits, e.g. R=255, G=0, B=16 gives "0xFF0010";
            // Locale.US keeps the formatting independent of the device language.
            String color = z.OuterDiameterColor == null ? null
                    : String.format(Locale.US, "0x%02X%02X%02X", z.OuterDiameterColor.R, z.OuterDiameterColor.G, z.OuterDiameterColor.B);

            // The same zone is written twice: geometry here for the detailed result, limits below
            // in its ZoneDefinition.
            Element zone = addElement(zones, "InspectionZone");
            zone.setAttribute("ZoneName", z.Name);
            if (color != null)
                zone.setAttribute("ZoneColor", color);
            addNumber(zone, "InnerDiameterUM", z.InnerDiameter);
            addNumber(zone, "OuterDiameterUM", z.OuterDiameter);

            Element def = addElement(definitions, "ZoneDefinition");
            def.setAttribute("ZoneName", z.Name);
            addNumber(def, "IdUM", z.InnerDiameter);
            addNumber(def, "OdUM", z.OuterDiameter);
            if (color != null)
                addText(def, "Color", color);
            // Keys as InspectionZone.CopyFrom reads them; a limit left at "none" is not written
            addMax(def, "MaxDirtDiamUM", z.MaximumDirtDiameter);
            addMax(def, "MaxDirtAreaUM2", z.MaximumDirtArea);
            addMax(def, "MaxSumDirtDiamUM2", z.MaximumDirtDiameterSum);
            addMin(def, "MinDirtDiamUM", z.MinimumDirtDiameter);
            addMin(def, "MinDirtAreaUM2", z.MinimumDirtArea);
            addMax(def, "MaxSumDirtAreaUM2", z.MaximumDirtAreaSum);
            // Counts use Integer.MAX_VALUE as their "none" value, unlike the double limits.
            addCount(def, "MaxNumDirt", z.MaximumNumDirtParticles);
            addMax(def, "MaxChipExtentUM", z.MaximumChipRadialExtent);
            addMax(def, "MaxChipDiamUM", z.MaximumChipDiameter);
            addMax(def, "MaxChipAreaUM2", z.MaximumChipArea);
            addMax(def, "MaxSumChipExtentUM", z.MaximumChipRadialExtentSum);
            addMax(def, "MaxSumChipDiamUM", z.MaximumChipDiameterSum);
            addMax(def, "MaxSumChipAreaUM2", z.MaximumChipAreaSum);
            addMin(def, "MinChipExtentUM", z.MinimumChipRadialExtent);
            addMin(def, "MinChipAreaUM2", z.MinimumChipArea);
            addMin(def, "MinChipDiamUM", z.MinimumChipDiameter);
            addMax(def, "MaxDefectDiamUM", z.MaximumDefectDiameter);
            addMax(def, "MaxSumDefectAreaUM2", z.MaximumDefectAreaSum);
            addMin(def, "MinDefectDiamUM", z.MinimumDefectDiameter);
            addCount(def, "MaxNumDefect", z.MaximumNumDefectParticles);
            addMax(def, "MaxScratchWidthUM", z.MaximumScratchWidth);
            addMin(def, "MinScratchWidthUM", z.MinimumScratchWidth);
            addCount(def, "MaxNumScratch", z.MaximumNumScratches);
        }

        Element metadata = addElement(root, "Metadata");
        // Entries follow enum declaration order; types the profile is not associated with are left
        // out, which is how readProfile decides association.
        for (MicroscopeType type : MicroscopeType.values())
        {
            if (!p.Metadata.getIsAssociated(type))
                continue;
            Element mic = addElement(metadata, "Microscope");
            mic.setAttribute("Type", type.name());
            mic.setAttribute("IsActive", Boolean.toString(p.Metadata.getIsActive(type)));
            mic.setAttribute("SortIndex", Integer.toString(p.Metadata.getSortIndex(type)));
        }

        // UTF-8 is given explicitly, so names with non-ASCII characters do not depend on the
        // platform default encoding.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try
        {
            writer.write(XmlHelper.serializeDocument(doc));
        }
        finally
        {
            // Closing in finally releases the file handle even when serialization throws.
            writer.close();
        }
    }

    private static Element addElement(Element parent, String name)
    {
        // The new element belongs to the same document as its parent, as appendChild requires.
        Element el = parent.getOwnerDocument().createElement(name);
        parent.appendChild(el);
        return el;
    }

    private static void addText(Element parent, String name, String value)
    {
        addElement(parent, name).setTextContent(value);
    }

    private static void addNumber(Element parent, String name, double value)
    {
        // Double.toString gives forms such as "1.5" or "1.0E-5".
        addText(parent, name, Double.toString(value));
    }

    private static void addMax(Element parent, String name, double value)
    {
        // Double.MAX_VALUE marks a maximum with no limit, so nothing is written for it.
        if (value != Double.MAX_VALUE)
            addNumber(parent, name, value);
    }

    private static void addMin(Element parent, String name, double value)
    {
        // A minimum of 0 means no minimum and is not written.
        if (value != 0)
            addNumber(parent, name, value);
    }

    private static void addCount(Element parent, String name, int value)
    {
        // Integer.MAX_VALUE marks an unlimited count, so nothing is written for it.
        if (value != Integer.MAX_VALUE)
            addText(parent, name, Integer.toString(value));
    }
}
