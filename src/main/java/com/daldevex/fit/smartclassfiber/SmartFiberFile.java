/*
 * Holds one file returned from the scope: its raw bytes, name, a type byte and a read status. Each
 * of these sits in a public field that its getter and setter also read and write, so both routes
 * change the same state. CreateVideoImage passes the bytes to SmartFiberMessageConverter to build
 * a frame. The static UnparsedProfileData turns a profile map into newline-separated text lines
 * and encodes them, while ParseProfileData takes bytes but returns an empty map without reading
 * them.
 */
package com.daldevex.fit.smartclassfiber;

import android.graphics.Color;

import com.daldevex.fit.dotnetcommons.Utils;

import java.util.HashMap;

/**
 * This encapsulates an actual file being returned from the FIT scope.
 */
public class SmartFiberFile
{
    /**
     * _data Holds the raw byte data.
     */
    public byte[] _data;

    /**
     * Get the binary data.
     *
     * @return
     */
    public byte[] getData()
    {
        return _data;
    }

    /**
     * Set the binary data.
     *
     * @param  value
     */
    public void setData(byte[] value)
    {
        _data = value;
    }

    /**
     * _name The file name.
     */
    public String _name;

    /**
     * Get the file name.
     *
     * @return
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Set the file name.
     *
     * @param  value
     */
    public void setName(String value)
    {
        _name = value;
    }

    /**
     * _type File type.
     */
    public byte _type;

    /**
     * Get the type.
     *
     * @return
     */
    public byte getType()
    {
        return _type;
    }

    /**
     * Set the type.
     *
     * @param  value
     */
    public void setType(byte value)
    {
        _type = value;
    }

    /**
     * _status File read status.
     */
    public SmartFiberFileStatus _status;

    /**
     * Get the file status.
     *
     * @return
     */
    public SmartFiberFileStatus getStatus()
    {
        return _status;
    }

    /**
     * Set the file status.
     *
     * @param  value
     */
    public void setStatus(SmartFiberFileStatus value)
    {
        _status = value;
    }

    /**
     * Create a video image from the data.
     *
     * @return
     */
    public VideoImage CreateVideoImage()
    {
        // Passes the current _data, which is null until setData or the two-argument constructor
        // supplies it.
        return SmartFiberMessageConverter.CreateVideoFrame(_data);
    }

    /**
     * Default constructor.
     */
    public SmartFiberFile()
    {
    }

    /**
     * Constructor with initial data.
     *
     * @param name
     * @param data
     */
    public SmartFiberFile(String name, byte[] data)
    {
        _name = name;
        // The array reference is stored, not copied, so later writes by the caller to that array
        // show up through getData.
        _data = data;
    }

    /**
     * Create unparsed profile data from a profile dictionary.
     *
     * @param profileData
     * @return
     */
    public static byte[] UnparsedProfileData(HashMap<String, Object> profileData)
    {
        // Keys come from a HashMap, whose iteration order is not defined, so output lines can
        // appear in any order. Keys matching no branch below add nothing, and keys keep the
        // caller's case because only the comparisons ignore case.
        StringBuilder s = new StringBuilder();
        for (String key : profileData.keySet())
        {

            if (key.equalsIgnoreCase("profilename"))
            {

                // Example: profilename mapped to SM gives profilename "SM " with a space before
                // the closing quote.
                s.append(key).append(" ").append("\"").append(profileData.get(key)).append(" ").append("\"").append("\n");
            }
            else if (key.equalsIgnoreCase("finddarkscratches") || key.equalsIgnoreCase("findscratches"))
            {

                // Example: findscratches mapped to true gives findscratches on. A value that is
                // not a Boolean throws ClassCastException, and null throws NullPointerException on
                // unboxing.
                s.append(key).append(" ").append((Boolean) profileData.get(key) ? "on" : "off").append("\n");
            }
            else if (key.equalsIgnoreCase("fiberkind") || key.equalsIgnoreCase("corediam") || key.equalsIgnoreCase("claddingdirtsensitivity") || key.equalsIgnoreCase("claddingchipsensitivity") || key.equalsIgnoreCase("ferruledirtsensitivity") || key.equalsIgnoreCase("scratchsensitivity") || key.equalsIgnoreCase("maximumscratches") || key.equalsIgnoreCase("claddingdiam") || key.equalsIgnoreCase("maxcoresaturation"))
            {
                // The value is appended through its toString, so corediam mapped to 9 gives
                // corediam 9.
                s.append(key).append(" ").append(profileData.get(key)).append("\n");
            }
            else if (key.equalsIgnoreCase("#stop"))
            {

                // #stop is written on its own line with no value.
                s.append(key).append("\n");

            }
            else if (key.equalsIgnoreCase("#stop"))
            {

                s.append(key).append(" ").append(profileData.get(key)).append("\n");
            }
            else if (key.equalsIgnoreCase("zones"))
            {

                // Expects the zones entry to be a map from zone number to that zone's settings
                // map.
                HashMap<Integer, HashMap<String, Object>> zonesDict = Utils.as(profileData.get(key), new HashMap<Integer, HashMap<String, Object>>().getClass());

                for (Integer curZone : zonesDict.keySet())
                {

                    HashMap<String, Object> zoneDict = zonesDict.get(curZone);

                    for (String zoneKey : zoneDict.keySet())
                    {

                        if (zoneKey.equalsIgnoreCase("name"))
                        {
                            // Each zone setting becomes one line of zon, zone number, key and
                            // value. For example, zone 2 with name Core gives zon 2 name Core.
                            s.append("zon ").append(curZone).append(" ").append(zoneKey).append(" ").append(zoneDict.get(zoneKey)).append("\n");

                        }
                        else if (zoneKey.equalsIgnoreCase("active") || zoneKey.equalsIgnoreCase("id") || zoneKey.equalsIgnoreCase("od") || zoneKey.equalsIgnoreCase("maxdirtdiam") || zoneKey.equalsIgnoreCase("maxdirtarea") || zoneKey.equalsIgnoreCase("mindirtdiam") || zoneKey.equalsIgnoreCase("mindirtarea") || zoneKey.equalsIgnoreCase("maxsumdirtdiam") || zoneKey.equalsIgnoreCase("maxsumdirtarea") || zoneKey.equalsIgnoreCase("maxchipextent") || zoneKey.equalsIgnoreCase("maxchipdiam") || zoneKey.equalsIgnoreCase("maxchiparea") || zoneKey.equalsIgnoreCase("minchiparea") || zoneKey.equalsIgnoreCase("minchipdiam") || zoneKey.equalsIgnoreCase("minchipextent") || zoneKey.equalsIgnoreCase("maxsumchipextent") || zoneKey.equalsIgnoreCase("maxsumchiparea") || zoneKey.equalsIgnoreCase("maxsumchipdiam") || zoneKey.equalsIgnoreCase("maxdefectdiam") || zoneKey.equalsIgnoreCase("mindefectdiam") || zoneKey.equalsIgnoreCase("maxsumdefectarea") || zoneKey.equalsIgnoreCase("minscratchwidth") || zoneKey.equalsIgnoreCase("maxscratchwidth") || zoneKey.equalsIgnoreCase("maxnumchip") || zoneKey.equalsIgnoreCase("maxnumdirt") || zoneKey.equalsIgnoreCase("maxnumscratch") || zoneKey.equalsIgnoreCase("maxnumdefect"))
                        {
                            s.append("zon ").append(curZone).append(" ").append(zoneKey).append(" ").append(zoneDict.get(zoneKey)).append("\n");

                        }
                        else if (zoneKey.equalsIgnoreCase("color") && zoneDict.get(zoneKey).getClass() == Color.class)
                        {

                            Color color = (Color) zoneDict.get(zoneKey);

                            // The Color object is appended through its toString.
                            s.append("zon ").append(curZone).append(" ").append(zoneKey).append(" ").append(color).append("\n");
                        }
                    }
                }
                // Remaining zones up to six are written as active.
                for (Integer index = zonesDict.size(); index < 6; index++)
                {
                    // Example: with four zones supplied, index takes 4 and 5, adding zon 4 active
                    // and zon 5 active. With six or more zones, nothing is added.
                    s.append("zon ").append(index).append(" ").append("active").append("\n");
                }
            }
        }
        // getBytes with no argument encodes using the platform default charset.
        return s.toString().getBytes();
    }

    /**
     * Parse profile data from a raw byte array. Currently returns an empty map.
     *
     * @param data
     * @return
     */
    public static HashMap<String, Object> ParseProfileData(byte[] data)
    {
        // data is never read, so even null gives the same empty map.
        return new HashMap<String, Object>();
    }
}
