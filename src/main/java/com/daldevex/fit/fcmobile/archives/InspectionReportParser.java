package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.logging.SystemInfo;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.LinkedList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parses an inspection report file to get the JSON data from it.
 *
 */
public class InspectionReportParser {
    /**
     * Parses an inspection report file into a property map of the JSON data
     * from it.
     * @param in The file to parse
     * @return Returns the JSON data from the file in a property map.
     */
    public IPropertyMap parse(File in) {
        // Any read or parse error is printed and swallowed, so the caller gets a partial or empty
        // map rather than an exception.
        IPropertyMap propertyMap = new PropertyMap();
        BufferedReader br = null;

        try {
            FileReader fr = new FileReader(in);
            br = new BufferedReader(fr);

            boolean outdated = false;

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Reaching the style block before any JSON script marks an older report that
                // carries no embedded JSON.
                if (line.equals("<style type=\"text/css\">")) {
                    outdated = true;
                    break;
                }

                if (line.startsWith("<script id=\"JSONData\" type=\"application/json\">")) {
                    // The JSON has to sit on the same line as its script tag. It is cut from the
                    // first '{' to the last '}' on that line.
                    String json = line.trim().substring(line.indexOf('{'), line.lastIndexOf('}') + 1);
                    SSTUtils.readJSONString(json, propertyMap);
                    break;
                }
            }

            // The reader is closed before fixReport, because fixReport deletes and replaces this
            // same file.
            br.close();
            fr.close();

            if (outdated) {
                fixReport(in, propertyMap);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }

        return propertyMap;
    }

    /**
     * Replaces an old, outdated inspection report with a new, radical and up to
     * date inspection report.
     * @param in
     * @param propertyMap
     */
    private void fixReport(File in, IPropertyMap propertyMap) {
        try {
            //add our old metadata to the property map
            propertyMap.setString("Version", "1.0.0.0");
            propertyMap.setString("GPSLocation", "NA,NA,NA");
            propertyMap.setString("OperatorID", "");
            int offset = new Date().getTimezoneOffset();
            // Stored as "<lastModified millis>,<time zone offset in minutes>". The file's
            // modification time stands in for the report time.
            propertyMap.setString("Timestamp", new StringBuilder().append(in.lastModified()).append(",").append(offset).toString());
            propertyMap.setString("DeviceFirmwareVer", "");
            propertyMap.setString("DeviceModel", "");
            propertyMap.setString("DeviceSerialNo", "");
            propertyMap.setString("DeviceUniqueID", "");
            propertyMap.setString("AndroidDeviceID", SystemInfo.getUniqueID());

            Document document = Jsoup.parse(in, null);

            //we need to pull some "special" data from the document (data that
            //we didn't prior to this point have in our JSON)
            Elements reportTables = document.select(".ReportTable");
            propertyMap.setString("TestComments", "");
            propertyMap.setString("CompanyAddress", "");
            propertyMap.setString("Customer", "");

            //the table with all the fields we need is the first one
            Elements elements = reportTables.get(0).select(".HeaderField");

            // The fields are read by fixed position in the old layout. A missing element throws,
            // and the whole upgrade stops with the file left untouched.
            parseRow(elements.get(1), "CompanyName", propertyMap);
            parseRow(elements.get(2), "Location", propertyMap);
            parseRow(elements.get(3), "OperatorName", propertyMap);

            //detect if this is a multi-inspection report
            if (document.select(".ReportHeaders").size() > 0) {
                propertyMap.setBool("GroupedReport", true);
            } else {
                Elements innerTables = document.select(".ReportTable");
                //there should only be one pass/fail
                Elements result = innerTables.select(".ReportFieldPF");

                // Passes is only recorded when exactly one result field exists, and it is true
                // only for that exact green style string.
                if (result.size() == 1) {
                    Element resultField = result.get(0);
                    propertyMap.setBool("Passes", resultField.attr("style").equals("color: #00FF00;"));
                }

                //get rows of the third table
                Elements rowElements = innerTables.get(2).select(".HeaderField");
                parseRow(rowElements.get(0), "FiberType", propertyMap);
                parseRow(rowElements.get(1), "JobID", propertyMap);
                parseRow(rowElements.get(2), "CableID", propertyMap);
                parseRow(rowElements.get(3), "ConnectorID", propertyMap);
                // Index 4 is skipped, so JobComments comes from the sixth header field.
                parseRow(rowElements.get(5), "JobComments", propertyMap);

                rowElements = innerTables.get(2).select(".ReportField");
                parseRow(rowElements.get(0), "FiberID", propertyMap);

                rowElements = innerTables.get(4).select(".ReportCellLight");
                parseRow(rowElements.get(1), "ProfileName", propertyMap);
            }

            StringBuilder jsonBuilder = new StringBuilder();
            SSTUtils.writeJSON(propertyMap, jsonBuilder, false);
            // The whole JSON block is one line, so parse can find it again by the line prefix.
            String json = "<script id=\"JSONData\" type=\"application/json\">" + jsonBuilder.toString().trim() + "</script>";

            //rewrite the file line by line, injecting the JSON as plain text
            FileReader fr = new FileReader(in);
            BufferedReader br = new BufferedReader(fr);

            File temp = new File(in.getAbsolutePath() + ".temp");

            try {
                //read in all the lines in the file
                LinkedList<String> lines = new LinkedList<String>();
                {
                    String xml;
                    while ((xml = br.readLine()) != null) {
                        lines.add(xml.trim());
                    }
                }

                br.close();
                fr.close();

                //write each line back to the file
                PrintWriter writer = new PrintWriter(temp, "UTF-8");

                {
                    for (String xml : lines) {
                        //inject our JSON before the styles
                        if (xml.equals("<style type=\"text/css\">")) {
                            writer.println(json);
                        }
                        writer.println(xml);
                    }
                }

                writer.flush();
                writer.close();

                // The temp file replaces the original only if the delete succeeds. Otherwise the
                // temp file is removed and the original stays as it was.
                if (in.delete()) {
                    temp.renameTo(in);
                } else {
                    temp.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try { br.close(); } catch (Exception e2) { }
                temp.delete();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseRow(Element row, String key, IPropertyMap propertyMap) {
        propertyMap.setString(key, row.text());
    }
}
