package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

import java.util.Calendar;

public class StorageMetadata {
    private String _displayName;
    private StoredImageFormat _importFormat;
    private StoredInspectionFormat _inspectionFormat;
    private Calendar _timeStamp;

    // Define Logger
    private final ILogger Logger = FCMLog.getLogger(this);

    public StorageMetadata() {
    }

    /**
     * Get the name of the image file as displayed to the user
     */
    public String getDisplayName() {
        return _displayName;
    }

    /**
     *  Get the stored format type for the image
     *
     */
    public StoredImageFormat getImportFormat() {
        return _importFormat;
    }

    /**
     * Get the date and time the image data was created
     */
    public Calendar getTimeStamp() {
        return _timeStamp;
    }

    /**
     * Get the format for the stored inspection report
     */
    public StoredInspectionFormat getInspectionFormat() {
        return _inspectionFormat;
    }

    /**
     * Builds metadata from lines of the form "NAME value". Unknown names are ignored, and a null
     * string throws.
     */
    public static StorageMetadata Parse(String metadata) {
        StorageMetadata retVal = new StorageMetadata();

        // Lines are split on carriage return only. A trailing newline on a line stays attached to
        // its value.
        String[] lines = metadata.split("\r");
        String date, time;// temporary vars to store date/time strings...
        date = time = null;

        for(String s:lines)
        {
            // The line is split on single spaces. A value containing spaces keeps only its first
            // word, and two spaces after the name leave the value empty.
            String[]  lineparts = s.split("[ ]");
            if (lineparts.length >= 2) {
                String name = lineparts[0].trim();
                String value = lineparts[1].trim();

                if (name.contentEquals("DISPLAYNAME")) {
                    // Strip the quotes before escaping the file name.
                    retVal._displayName = Utils.EscapeFileName(lineparts[1].replace("\"", ""));
                }
                else if (name.contentEquals("FCPROIMAGEFILETYPE")) {
                    // An unknown format name makes Enum.valueOf throw IllegalArgumentException.
                    // That exception is not caught here, so it leaves Parse.
                    retVal._importFormat = Enum.valueOf(StoredImageFormat.class, value);
                }
                else if (name.contentEquals("FCPROREPORTFORMAT")) {
                    retVal._inspectionFormat = Enum.valueOf(
                            StoredInspectionFormat.class, value);
                }
                else if (name.contentEquals("DATESTAMP")) {
                    date = value;
                }
                else if (name.contentEquals("TIMESTAMP")) {
                    time = value;
                }
            }
        }

        // convert date/time strings to Calendar
        if ((date != null) && (time != null)) {
            try {
                String[] dateParts = date.split("/");
                String[] timeParts = time.split(":");
                retVal._timeStamp = Calendar.getInstance();
                // DATESTAMP is split on '/' into year, month and day, and TIMESTAMP on ':' into
                // hour, minute and second. The second date part (1-12) less one goes into
                // Calendar's zero-based month field. Milliseconds keep the current time's value.
                retVal._timeStamp.set(Integer.valueOf(dateParts[0]).intValue(),
                               Integer.valueOf(dateParts[1]).intValue() - 1,
                               Integer.valueOf(dateParts[2]).intValue(),
                               Integer.valueOf(timeParts[0]).intValue(),
                               Integer.valueOf(timeParts[1]).intValue(),
                               Integer.valueOf(timeParts[2]).intValue());
            }
            catch(Exception e) {
                // A missing part or a non-number falls back to the current time. If DATESTAMP or
                // TIMESTAMP is absent, the time stamp stays null.
                retVal._timeStamp = Calendar.getInstance();
            }
        }

        return retVal;
    }// end Parse method
}
