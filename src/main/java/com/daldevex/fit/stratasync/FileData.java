package com.daldevex.fit.stratasync;

import android.util.Log;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.File;

/**
 * One file to upload to StrataSync with what the server files it under. The native library reads
 * it through these getters, so their names must stay.
 */
public class FileData
{
    public static final String LOG_TAG = FileData.class.getSimpleName();

    // Each file gets its own tag; the library echoes it in fileSentCallback. 0 is the sentinel's.
    private static int _lastTag = 0;

    private String _name;
    private String _fullPath;
    private byte[] _contents;
    private int _length;
    private int _tag;
    private String _type;
    private String _format;
    private String _timestamp;
    private String _techId;
    private long _latitude;
    private long _longitude;
    private String _info;

    public FileData(String name, String fullPath, byte[] contents, int length, int tag, String type, String format, String timestamp, String techId, long latitude, long longitude, String info)
    {
        _name = name;
        _fullPath = fullPath;
        _contents = contents;
        _length = length;
        _tag = tag;
        _type = type;
        _format = format;
        _timestamp = timestamp;
        _techId = techId;
        _latitude = latitude;
        _longitude = longitude;
        _info = info;
    }

    /**
     * Takes the name relative to the base folder, size and extension from the file, and type,
     * time, operator, position and the whole metadata (as JSON) from the report's metadata.
     */
    public FileData(File absFile, String baseDirPath, IPropertyMap reportMetadata)
    {
        _name = new File(baseDirPath).toURI().relativize(absFile.toURI()).getPath();
        _fullPath = absFile.getAbsolutePath();
        _length = (int) absFile.length();
        synchronized (FileData.class)
        {
            _tag = ++_lastTag;
        }
        String fileName = absFile.getName();
        int dot = fileName.lastIndexOf('.');
        _format = dot >= 0 ? fileName.substring(dot + 1) : "";
        _type = metadataString(reportMetadata, "FileType");
        _timestamp = metadataString(reportMetadata, "Timestamp");
        _techId = metadataString(reportMetadata, "OperatorID");

        // GPSLocation is "lat,lon,alt" in degrees, or "NA" parts; the library takes micro-degrees.
        String[] gps = metadataString(reportMetadata, "GPSLocation").split(",");
        _latitude = gps.length > 1 ? microDegrees(gps[0]) : 0L;
        _longitude = gps.length > 1 ? microDegrees(gps[1]) : 0L;
        _info = SSTUtils.writeJSON(reportMetadata, false);
    }

    private static String metadataString(IPropertyMap metadata, String key)
    {
        return metadata.canGetString(key) ? metadata.getString(key) : "";
    }

    private static long microDegrees(String degrees)
    {
        try
        {
            return Math.round(Double.parseDouble(degrees) * 1e6);
        }
        catch (NumberFormatException e)
        {
            return 0L;
        }
    }

    public String getName() { return _name; }
    public String getFullPath() { return _fullPath; }
    public int getLength() { return _length; }
    public int getTag() { return _tag; }
    public String getType() { return _type; }
    public String getFormat() { return _format; }
    public String getTimestamp() { return _timestamp; }
    public String getTechId() { return _techId; }
    public long getLatitude() { return _latitude; }
    public long getLongitude() { return _longitude; }
    public String getInfo() { return _info; }

    /**
     * The bytes given, or else the file's bytes, read on first use; null when there is no file
     * (the end-of-list sentinel) or it cannot be read.
     */
    public byte[] getContents()
    {
        if (_contents == null && _fullPath != null && !_fullPath.isEmpty())
        {
            try
            {
                _contents = Utils.readAllBytes(_fullPath);
            }
            catch (RuntimeException e)
            {
                Log.e(LOG_TAG, "FileData.getContents: cannot read " + _fullPath, e);
            }
        }
        return _contents;
    }
}
