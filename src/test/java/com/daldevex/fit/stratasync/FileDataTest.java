package com.daldevex.fit.stratasync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldevex.fit.sst.PropertyMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** What a file to upload tells the sync library: from the file itself and from its metadata. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void takesItsFieldsFromTheFileAndItsMetadata() throws Exception {
        File base = tmp.getRoot();
        File report = new File(base, "Archives/report1.html");
        report.getParentFile().mkdirs();
        byte[] text = "<html>report</html>".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(report);
        out.write(text);
        out.close();

        PropertyMap metadata = new PropertyMap();
        metadata.setString("FileType", "InspectionReport");
        metadata.setString("Timestamp", "2020-01-02T03:04:05.000+0000");
        metadata.setString("OperatorID", "op-7");
        metadata.setString("GPSLocation", "45.5,-73.25,NA");

        FileData data = new FileData(report.getAbsoluteFile(), base.getAbsolutePath(), metadata);

        assertEquals("Archives/report1.html", data.getName());
        assertEquals(report.getAbsolutePath(), data.getFullPath());
        assertEquals(text.length, data.getLength());
        assertEquals("html", data.getFormat());
        assertEquals("InspectionReport", data.getType());
        assertEquals("2020-01-02T03:04:05.000+0000", data.getTimestamp());
        assertEquals("op-7", data.getTechId());
        assertEquals(45500000L, data.getLatitude());
        assertEquals(-73250000L, data.getLongitude());
        assertTrue(data.getInfo().contains("\"OperatorID\""));
        assertTrue(data.getTag() != 0);
        assertArrayEquals(text, data.getContents());
    }

    @Test
    public void unknownPositionIsZeroAndTheSentinelHasNoContents() {
        File base = tmp.getRoot();
        PropertyMap metadata = new PropertyMap();
        metadata.setString("GPSLocation", "NA,NA,NA");
        FileData data = new FileData(new File(base, "x.png"), base.getAbsolutePath(), metadata);
        assertEquals(0L, data.getLatitude());
        assertEquals(0L, data.getLongitude());

        FileData sentinel = new FileData("", "", null, 0, 0, "", "", "", "", 0L, 0L, "");
        assertNull(sentinel.getContents());
    }

    @Test
    public void aFileListAppendsOneLinePerEntry() throws Exception {
        File list = new File(tmp.getRoot(), "lists/sent.csv");
        FileList files = new FileList(list.getPath());
        files.add("report1.html", "InspectionReport", "html", "2020-01-02", "tech7", 1, 2, "ok");
        files.add("image1.png", "Image", "png", "2020-01-03", "tech7", 3, 4, "");
        assertEquals("report1.html,InspectionReport,html,2020-01-02,tech7,1,2,ok\nimage1.png,Image,png,2020-01-03,tech7,3,4,\n",
                new String(java.nio.file.Files.readAllBytes(list.toPath()), "UTF-8"));
    }
}
