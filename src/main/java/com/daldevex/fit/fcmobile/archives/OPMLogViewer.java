package com.daldevex.fit.fcmobile.archives;

import com.daldevex.fit.fcmobile.ui.adapter.OPMRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * An OPM Log Viewer reads in an OPM Log's records so they can be displayed.
 *
 */
public class OPMLogViewer implements IOPMLogViewer {
    /**
     * Until a log reads through, _records stays null, _isValid stays false and the date may stay
     * "NO_DATE".
     */
    private File _log;
    private String _logName;
    private String _logDate = "NO_DATE";
    private OPMRecord[] _records;
    private boolean _isValid = false;

    /**
     * Creates a new OPMLogViewer for the given OPM Log File.
     * @param log The OPMLog to grab the records for the viewer from.
     */
    public OPMLogViewer(File log) {
        _log = log;

        FileReader fr = null;
        try {
            fr = new FileReader(log);

            BufferedReader br = new BufferedReader(fr);
            String line;

            //the log name is the part of the file name before the first underscore
            _logName = _log.getName().split("_")[0];
            LinkedList<OPMRecord> records = new LinkedList<OPMRecord>();

            //toss out the header, we know what it is already
            br.readLine();
            // A log with no record after the header makes line null. The resulting exception marks
            // the viewer invalid.
            line = br.readLine();
            //the first column of a record is its date
            String dateString = line.split(",")[0].replace('/', '-');
            Date date;
            try {
                date = java.sql.Date.valueOf(dateString);
            } catch (Exception ex) {
                date = new Date();
            }

            DateFormat dateFormatter = SimpleDateFormat.getDateInstance();
            _logDate = dateFormatter.format(date);

            records.add(makeRecord(line));

            while ((line = br.readLine()) != null) {
                //records show up as follows (example line):
                //8/13/2013,8:30:04,-9.32,dBm,1550,0,
                records.add(makeRecord(line));
            }

            br.close();
            fr.close();

            _records = records.toArray(new OPMRecord[records.size()]);
            _isValid = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            _isValid = false;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs at least five comma-separated columns. Fewer throws, which marks the whole log
     * invalid. The date column is not used per record.
     */
    private OPMRecord makeRecord(String line) {
        OPMRecord record = new OPMRecord();

        String[] columns = new String[] {"", "", "", "", "", "", ""};
        String[] temp = line.split(",");
        for (int i = 0; i < 5; i++) {
            columns[i] = temp[i];
        }
        // Column 5 is optional. Because split drops trailing empty strings, a line ending in ","
        // yields no notes.
        if (temp.length > 5) {
            columns[5] = temp[5];
        }
        //rejoin notes that contained commas
        String notes = "";
        // For example, trailing columns "a" and "b" become the notes "a,b".
        for (int i = 6; i < temp.length; i++) {
            if (notes.equals("")) {
                notes += temp[i];
            } else {
                notes += "," + temp[i];
            }
        }
        record.reading = columns[2];
        record.units = columns[3];
        record.wavelength = columns[4];
        record.freq = columns[5];
        record.notes = notes;
        if (record.notes.equals("")) {
            record.hasNotes = false;
        } else {
            record.hasNotes = true;
        }
        //time is hours:minutes:seconds, or "--" when missing
        record.time = columns[1];
        // "8:30:04" becomes hours 8, minutes 30 and seconds 4 on today's date, and is then shown
        // in the locale's time format.
        String[] time = columns[1].split(":");
        Date date = new Date();
        if ("--".equals(time[0])) {
            record.time = "--";
        } else {
            date.setHours(Integer.valueOf(time[0]));
            date.setMinutes(Integer.valueOf(time[1]));
            date.setSeconds(Integer.valueOf(time[2]));

            DateFormat dateFormatter = SimpleDateFormat.getTimeInstance();
            record.time = dateFormatter.format(date);
        }
        return record;
    }

    @Override public boolean getIsValid() {
        return _isValid;
    }

    @Override public OPMRecord[] getRecords() {
        return _records;
    }

    @Override public String getName() {
        return _logName;
    }

    @Override public String getDate() {
        return _logDate;
    }

    @Override public File getFile() {
        return _log;
    }
}
