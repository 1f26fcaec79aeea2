/*
 * Tests reports end to end on an app started by AppStarter. setUp takes the app's container, picks
 * a shipped profile and fills the user info. testResult writes the inputs getTestCIR reads into
 * Folders.Downloads and returns the combined result it builds. Tests then write reports from that
 * result and check the text, the archive listing and the metadata. Other tests cover an unreadable
 * result file, a report whose folder is a plain file, and a result collection whose cache file
 * can't be written.
 */
package com.daldevex.fit.fcmobile.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.fcmobile.FCMConfig;
import com.daldevex.fit.fcmobile.archives.ArchivedFilesModel;
import com.daldevex.fit.fcmobile.archives.IArchivable;
import com.daldevex.fit.fcmobile.archives.IArchiveModel;
import com.daldevex.fit.fcmobile.application.settings.FieldSeparator;
import com.daldevex.fit.fcmobile.application.settings.IUserInfo;
import com.daldevex.fit.fcmobile.inspection.CombinedInspectionResult;
import com.daldevex.fit.fcmobile.inspection.ErrorCode;
import com.daldevex.fit.fcmobile.inspection.InspectionReport;
import com.daldevex.fit.fcmobile.inspection.ReportFormat;
import com.daldevex.fit.fcmobile.inspection.ReportLayout;
import com.daldevex.fit.fcmobile.inspection.SCFInspectionEngine;
import com.daldevex.fit.fcmobile.profiles.IProfileStoreMap;
import com.daldevex.fit.fcmobile.profiles.InspectionProfile;
import com.daldevex.fit.fcmobile.profiles.InspectionZone;
import com.daldevex.fit.fcmobile.ui.AppStarter;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.applications.unity.IUnityContainer;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.smartclassfiber.VideoImage;
import com.daldevex.fit.dotnetcommons.Folders;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Inspection reports from a combined result built by the app's debug path
 * (SCFInspectionEngine.getTestCIR over image, feature map and result files), written as HTML and
 * PDF, single and consolidated, and listed by the archive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest
{
    /**
     * Taken from the app after it starts, so each resolve returns what the running app has
     * registered.
     */
    private IUnityContainer _container;
    /**
     * The last shipped profile whose name starts with "SM UPC", since the loop in setUp does not
     * break; it stays null if there is none.
     */
    private InspectionProfile _profile;
    private IUserInfo _userInfo;

    @Before
    public void setUp()
    {
        // Must run before getCurrent, which reads the app that this call starts.
        AppStarter.startApp();
        _container = FCMobileApp.getCurrent().getContainer(null);
        for (InspectionProfile p : _container.Resolve(IProfileStoreMap.class).GetDefaultStore().GetProfiles())
            if (p.Name.startsWith("SM UPC"))
                _profile = p;
        _userInfo = _container.Resolve(IUserInfo.class);
        // The report and archive tests search for these values in the output and the metadata.
        _userInfo.setJobID("JOB-7");
        _userInfo.setCompany("Acme Fiber");
    }

    private CombinedInspectionResult testResult(String fiberName) throws Exception
    {
        // Passes fails as true, so the default result has a failing first zone.
        return testResult(_profile, fiberName, true);
    }

    /** Writes the four files getTestCIR reads; when it fails, the core zone fails on a scratch. */
    public static CombinedInspectionResult testResult(InspectionProfile profile, String fiberName, boolean fails) throws Exception
    {
        // All images are 160 by 120. Low and high use 1 byte per pixel at 2000 and 1000 nm per
        // pixel; the map uses 2 bytes per pixel and is left as its constructor made it.
        VideoImage low = image(160, 120, 1, 2000), high = image(160, 120, 1, 1000), map = image(160, 120, 2, 2000);
        VideoImage.WriteToFile(low, new File(Folders.Downloads, "image1.bin").getPath());
        VideoImage.WriteToFile(high, new File(Folders.Downloads, "image2.bin").getPath());
        VideoImage.WriteToFile(map, new File(Folders.Downloads, "featureMap.bin").getPath());
        StringBuilder xml = new StringBuilder("<InspectionResult>");
        // One raw result per magnification. The glass centre 80,60 is half of 160 by 120, and the
        // um per pixel are 2 for Low and 1 for High, matching the images' 2000 and 1000 nm.
        for (String mag : new String[] {"Low", "High"})
            xml.append("<RawInspectionResult Magnification=\"" + mag + "\"><XGlassPix>80</XGlassPix><YGlassPix>60</YGlassPix>"
                    + "<UMPerPixel>" + (mag.equals("Low") ? 2 : 1) + "</UMPerPixel></RawInspectionResult>");
        // The overall Passes flag is the inverse of fails.
        xml.append("<DetailedInspectionResult><Passes>" + !fails + "</Passes><InspectionZones>");
        int n = profile.InspectionCriteria.Zones.size();
        for (int i = 0; i < n; i++)
        {
            InspectionZone z = profile.InspectionCriteria.Zones.get(i);
            // Only zone 0 can fail. For example, with three zones and fails set, zone 0 gets mask
            // 0x8000, Passes false and ScratchCount 1, and the other two get mask 0 and pass.
            boolean zoneFails = fails && i == 0;
            xml.append("<InspectionZone ZoneName=\"" + z.Name + "\" ResultMask=\"" + (zoneFails ? "0x8000" : "0") + "\"><Passes>" + !zoneFails
                    + "</Passes><PassesScratches>" + !zoneFails + "</PassesScratches><ScratchCount>" + (zoneFails ? 1 : 0) + "</ScratchCount></InspectionZone>");
        }
        xml.append("</InspectionZones></DetailedInspectionResult></InspectionResult>");
        // try-with-resources closes the file, so the whole XML is written before getTestCIR reads
        // it.
        try (FileOutputStream out = new FileOutputStream(new File(Folders.Downloads, "inspectionXml.xml")))
        {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        CombinedInspectionResult cir = SCFInspectionEngine.getTestCIR(profile);
        // The fiber name and the current time are set after the build, replacing whatever
        // getTestCIR set.
        cir.FiberName = fiberName;
        cir.TimeStampUTC = System.currentTimeMillis();
        return cir;
    }

    /**
     * One-byte images get a horizontal ramp: pixel i has the value i % w, so each 160-wide row
     * runs 0 to 159. The fiber centre is set to w*5 and h*5, which is 800 and 600 here.
     */
    private static VideoImage image(int w, int h, int bytesPerPixel, long nmPerPixel)
    {
        VideoImage image = new VideoImage(w, h, bytesPerPixel);
        if (bytesPerPixel == 1)
            for (int i = 0; i < image.Image.length; i++)
                image.Image[i] = (byte) (i % w);
        image.NMPerPixel = nmPerPixel;
        image.FiberCenterX = w * 5;
        image.FiberCenterY = h * 5;
        return image;
    }

    private File writeStandard(CombinedInspectionResult cir, ReportFormat format)
    {
        InspectionReport report = new InspectionReport(new PropertyMap());
        report.reportLayout = ReportLayout.Standard;
        report.CombinedInspectionResult = cir;
        report.UserInfos.add(_userInfo);
        // Passes the checksum from Utils.getReportChecksum, so the archive can later find the
        // report by that same checksum.
        return report.WriteToDisk("ReportTest", format, FieldSeparator.Dash, Utils.getReportChecksum(cir), false);
    }

    private static String pdfText(File pdf) throws Exception
    {
        // Pages are numbered from 1; the text of all pages is joined with newlines, and the reader
        // is closed afterwards.
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        reader.close();
        return text.toString();
    }

    @Test
    public void htmlReportIsWrittenToTheArchiveAndListedWithItsResult() throws Exception
    {
        CombinedInspectionResult cir = testResult("F1");
        File html = writeStandard(cir, ReportFormat.HTML);
        // A single report goes straight into the archives folder.
        assertEquals(new File(FCMConfig.ArchivesFolder), html.getParentFile());
        String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        // The exact markup of the red pass/fail cell, produced because the core zone failed.
        assertTrue(text.contains("<td class=\"ReportFieldPF\" style=\"color: #FF0000;\">FAIL</td>"));
        assertTrue(text.contains(_profile.Name));
        assertTrue(text.contains(_profile.InspectionCriteria.Zones.get(0).Name));
        assertTrue(text.contains("<strong>[SCRATCHES]</strong>"));
        assertTrue(text.contains("src=\"data:image/png;base64,iVBOR"));

        IArchiveModel archive = _container.Resolve(IArchiveModel.class);
        ((ArchivedFilesModel) archive).refreshArchives();
        IArchivable listed = null;
        for (IArchivable item : archive.getFilteredItems())
            if (item.getFile().equals(html))
                listed = item;
        assertNotNull(listed);
        // The archive entry's metadata carries the failed result and the job ID set in setUp.
        assertFalse(listed.getMetadata().getBool("Passes"));
        assertEquals("JOB-7", listed.getMetadata().getString("JobID"));
        assertTrue(archive.fileExistsInArchive(Utils.getReportChecksum(cir)));
    }

    @Test
    public void unreadableInspectionResultIsNoPassAndAFailedSaveThrows() throws Exception
    {
        CombinedInspectionResult cir = testResult("F1");
        try (FileOutputStream out = new FileOutputStream(new File(Folders.Downloads, "inspectionXml.xml")))
        {
            out.write("<InspectionResult>".getBytes(StandardCharsets.UTF_8));
        }
        // The XML is replaced by a lone opening tag after cir was built, so this second build
        // can't read it and must report an error code.
        assertNotEquals(ErrorCode.None, SCFInspectionEngine.getTestCIR(_profile).ErrorCode);

        // A report whose file can't be made (its folder is a file) is not reported as written.
        File notAFolder = new File(Folders.Downloads, "notAFolder");
        // A plain file stands at the path that is later passed as the report folder.
        notAFolder.createNewFile();
        try
        {
            new InspectionReportEngine().generate(cir, _userInfo, "R", notAFolder.getPath(), FieldSeparator.Dash, ReportFormat.HTML, "c", new PropertyMap());
            // fail throws an AssertionError, which the RuntimeException catch does not take, so
            // the test fails only if generate returns normally.
            fail("no report file, yet no error");
        }
        catch (RuntimeException expected)
        {
        }
    }

    @Test
    public void pdfReportCarriesTheSameContent() throws Exception
    {
        File pdf = writeStandard(testResult("F1"), ReportFormat.PDF);
        assertTrue(pdf.getName().endsWith(".pdf"));
        String text = pdfText(pdf);
        // Passing the extracted text as the message shows it when an assertion fails.
        assertTrue(text, text.contains("FAIL") && text.contains(_profile.Name) && text.contains("JOB-7") && text.contains("Acme Fiber"));
        assertTrue(text, text.contains(_profile.InspectionCriteria.Zones.get(0).Name));
        assertTrue(text, text.contains("[SCRATCHES]"));
    }

    @Test
    public void consolidatedReportsInBothFormats() throws Exception
    {
        // Each format gets a new report with a cache path under the archives folder.
        for (ReportFormat format : new ReportFormat[] {ReportFormat.HTML, ReportFormat.PDF})
        {
            InspectionReport report = new InspectionReport(new PropertyMap(), new File(FCMConfig.ArchivesFolder, "FCMOBILECACHEtest").getPath());
            report.reportLayout = ReportLayout.Consolidated;
            for (String fiber : new String[] {"Fiber A", "Fiber B"})
            {
                // Adds one user info per result, in step with the results.
                report.InspectionResults.Add(testResult(fiber));
                report.UserInfos.add(_userInfo);
            }
            File summary = report.WriteToDisk("Group", format, FieldSeparator.Dash, "sum", false);
            assertNotNull(summary);
            String ext = format == ReportFormat.HTML ? ".html" : ".pdf";
            String text = format == ReportFormat.HTML ? new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8) : pdfText(summary);
            assertTrue(text, text.contains("Fiber A") && text.contains("Fiber B") && text.contains("FAIL"));
            // Besides the summary, each fiber gets its own file named "Group - " plus the fiber
            // name and the format's extension.
            assertTrue(new File(FCMConfig.ArchivesFolder, "Group - Fiber B" + ext).isFile());
        }
        IArchiveModel archive = _container.Resolve(IArchiveModel.class);
        ((ArchivedFilesModel) archive).refreshArchives();
        boolean grouped = false;
        for (IArchivable item : archive.getFilteredItems())
            grouped |= item.getFile().getName().equals("Group.html") && item.getMetadata().getBool("GroupedReport");
        // After both formats, the archive lists Group.html with its GroupedReport flag set.
        assertTrue(grouped);
    }

    @Test
    public void aResultWhoseCacheFileCannotBeWrittenIsKept() throws Exception
    {
        // A new temporary folder, so the collection's Index.txt and cache files start empty.
        File dir = Files.createTempDirectory(new File(Folders.Downloads).toPath(), "FCMOBILECACHE").toFile();
        InspectionResultCollection results = new InspectionResultCollection(dir.getPath());
        CombinedInspectionResult first = testResult("Fiber A");
        results.Add(first);
        // The first result's cache file can't be made: a folder stands at its path.
        assertTrue(new File(dir, Utils.ReadAllLines(new File(dir, "Index.txt").getPath())[0].split(" : ")[1]).mkdir());
        results.Add(testResult("Fiber B"));
        // After adding a second result, the collection still returns the first result's original
        // object.
        assertSame(first, results.Get(0));
    }
}
