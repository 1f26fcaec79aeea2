/*
 * Converts property maps and lists to and from JSON text, and copies or merges one structure into
 * another. Reading walks org.json objects recursively, attaching each nested container to its
 * parent before filling it. Writing walks the entries of a map or list with Android's JsonWriter
 * and dispatches on each entry's SSTType. copy and merge share one recursive routine per container
 * kind, differing only in whether the destination is cleared first.
 */
package com.daldevex.fit.sst;

import android.util.JsonWriter;

import com.daldevex.fit.dotnetcommons.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSTUtils
{
    public static void readJSONString(String json, IPropertyMap dest){
        try {
            JSONObject jsonObj = new JSONObject(json);
            readJSONObject(jsonObj, dest);

        } catch (JSONException e) {
            // Malformed text fails in the JSONObject constructor before dest is touched, and
            // surfaces as an unchecked RuntimeException wrapping the JSONException.
            throw new RuntimeException(e);
        }
    }

    public static void readJSONString(String json, IPropertyList dest){
        try {
            JSONArray jsonArr = new JSONArray(json);
            readJSONArray(jsonArr, dest);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void readJSONObject(JSONObject json, IPropertyMap dest){
        Iterator<String> iter = json.keys();
        while(iter.hasNext()){
            String key = iter.next();
            String name = Utils.as(key, String.class);
            // Keys that Utils.as does not yield as a String are skipped.
            if(name == null) continue;

            Object value = json.opt(name);

            // JSON null becomes a stored null under the name rather than a removed key.
            if(value == null || value == JSONObject.NULL){
                dest.setNull(name);
            }else if(value instanceof JSONObject){
                // The nested map is attached under the name before it is filled, so the recursive
                // read writes into the container already held by dest.
                IPropertyMap map = dest.setNewPropertyMap(name);
                readJSONObject((JSONObject)value, map);
            }else if(value instanceof JSONArray){
                IPropertyList list = dest.setNewPropertyList(name);
                readJSONArray((JSONArray)value, list);
            }else if(value instanceof java.lang.Boolean){
                dest.setBool(name, (Boolean)value);
            }else if(value instanceof java.lang.Integer){
                dest.setInt(name,(Integer) value);
            }else if(value instanceof java.lang.Double){
                dest.setDouble(name, (Double)value);
            }else if(value instanceof java.lang.Long){
                dest.setLong(name, (Long) value);
            }else if(value instanceof java.lang.String){
                // There is no final else, so a value of any other type is skipped and dest gets no
                // entry for that name.
                dest.setString(name,(String) value);
            }
        }
    }

    public static void readJSONArray(JSONArray json, IPropertyList dest){
        // Elements are appended in index order; an element of an unlisted type is skipped, so
        // later elements land one index earlier than in the JSON array.
        for(int i = 0; i < json.length();i++){
            Object value = json.opt(i);

            if(value == null || value == JSONObject.NULL){
                dest.addString(null);  // a null entry is added as a null String
            }else if(value instanceof JSONObject){
                IPropertyMap map = dest.addNewPropertyMap();
                readJSONObject((JSONObject)value, map);
            }else if(value instanceof JSONArray){
                IPropertyList list = dest.addNewPropertyList();
                readJSONArray((JSONArray)value, list);
            }else if(value instanceof java.lang.Boolean){
                dest.addBool((Boolean) value);
            }else if(value instanceof java.lang.Integer){
                dest.addInt((Integer) value);
            }else if(value instanceof java.lang.Double){
                dest.addDouble((Double)value);
            }else if(value instanceof java.lang.Long){
                dest.addLong((Long) value);
            }else if(value instanceof java.lang.String){
                dest.addString((String)value);
            }
        }

    }

    public static void writeJSON(IPropertyMap src, StringBuilder dest, boolean readableFormat){
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);

        // An indent of four spaces puts one member per line; an empty indent gives compact output
        // on one line.
        if(readableFormat)
            writer.setIndent("    ");
        else
            writer.setIndent("");

        try{
            writeObject(writer, src);
        }catch(IOException e){
            // On an I/O failure nothing is appended to dest, since the append comes after the
            // write.
            throw new RuntimeException(e);
        }
        // The text is appended, so any existing content in dest stays ahead of it.
        dest.append(sw.toString());
    }

    public static String writeJSON(IPropertyMap src, boolean readableFormat){
        StringBuilder sb = new StringBuilder();
        writeJSON(src, sb, readableFormat);
        return sb.toString();
    }

    public static void writeJSON(IPropertyList src, StringBuilder dest, boolean readableFormat){
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        if(readableFormat)
            writer.setIndent("    ");
        else
            writer.setIndent("");

        try{
            writeArray(writer, src);
        }catch(IOException e){
            throw new RuntimeException(e);
        }
        dest.append(sw.toString());
    }

    private static void writeObject(JsonWriter writer, IPropertyMap map) throws IOException{
        // Members are written in the order the map's iterator yields them; for a PropertyMap over
        // an SSTHashMap, that is hash order, not insertion order.
        writer.beginObject();

        for(PropertyMapEntry entry : map){
            writer.name(entry.Name);
            Object value = entry.Value;
            switch (entry.Type){
                // Null and Unknown both write JSON null, so a value of an unrecognised type is
                // lost on output.
                case Null:
                case Unknown:
                    writer.nullValue();
                    break;
                case Boolean:
                    writer.value(((Boolean)value).booleanValue());
                    break;
                case Int32:
                    writer.value((Integer)value);
                    break;
                case Int64:
                    writer.value((Long)value);
                    break;
                case Double:
                    writer.value((Double)value);
                    break;
                case String:
                    writer.value((String)value);
                    break;
                case Calendar:
                    // Calendar and binary values are written as strings, and readJSONObject has no
                    // branch that turns them back, so a round trip returns them as String
                    // properties.
                    writer.value(Utils.ToISO8601String((Calendar)value));
                    break;
                case Binary:
                    writer.value(Converter.convert(value, String.class));
                    break;
                case PropertyMap:
                    writeObject(writer, (IPropertyMap)value);
                    break;
                case PropertyList:
                    writeArray(writer, (IPropertyList)value);
                    break;
            }
        }
        writer.endObject();
    }

    /**
     * Mirrors writeObject without member names; elements keep the list's iteration order.
     */
    private static void writeArray(JsonWriter writer, IPropertyList list) throws IOException{
        writer.beginArray();
        for(PropertyListEntry entry : list){
            Object value = entry.Value;
            switch(entry.Type){
                case Unknown:
                case Null:
                    writer.nullValue();
                    break;
                case Boolean:
                    writer.value(((Boolean)value).booleanValue());
                    break;
                case Int32:
                    writer.value((Integer)value);
                    break;
                case Int64:
                    writer.value((Long)value);
                    break;
                case String:
                    writer.value((String)value);
                    break;
                case Double:
                    writer.value((Double)value);
                    break;
                case Calendar:
                    writer.value(Utils.ToISO8601String((Calendar)value));
                    break;
                case Binary:
                    writer.value(Converter.convert(value, String.class));
                    break;
                case PropertyMap:
                    writeObject(writer, (IPropertyMap) value);
                    break;
                case PropertyList:
                    writeArray(writer, (IPropertyList) value);
                    break;
            }
        }
        writer.endArray();
    }


    /**
     * Replaces dest entirely: dest is cleared and every nested container is rebuilt fresh.
     */
    public static void copy(IPropertyMap src, IPropertyMap dest){
        doCopy(src, dest, true);
    }

    /**
     * Keeps dest's other names and overwrites those present in src, merging into nested maps that
     * dest already holds.
     */
    public static void merge(IPropertyMap src, IPropertyMap dest){
        doCopy(src, dest, false);
    }

    private static void doCopy(IPropertyMap src, IPropertyMap dest, boolean clearDest){

        if(clearDest)
            dest.clearAll();

        for(PropertyMapEntry entry : src) {
            String name = entry.Name;
            Object value = entry.Value;

            switch(entry.Type){
                // Unknown values are stored as null, so copying drops values of unrecognised
                // types.
                case Null:
                case Unknown:
                    dest.setNull(name);
                    break;
                case Boolean:
                    dest.setBool(name, (Boolean)value);
                    break;
                case Int32:
                    dest.setInt(name, (Integer)value);
                    break;
                case Int64:
                    dest.setLong(name, (Long)value);
                    break;
                case Double:
                    dest.setDouble(name, (Double)value);
                    break;
                case String:
                    dest.setString(name, (String)value);
                    break;
                case Calendar:
                    dest.setCalendar(name, (Calendar)value);
                    break;
                case Binary:
                    dest.setBinary(name, (byte[]) value);
                    break;
                case PropertyMap:
                    IPropertyMap map = dest.getPropertyMap(name);
                    // Under merge an existing nested map is reused so its extra names survive;
                    // under copy dest was already cleared, so a new map is always made.
                    if(clearDest || map == null){
                        map = dest.setNewPropertyMap(name);
                    }
                    doCopy((IPropertyMap)value,map,clearDest);
                    break;
                case PropertyList:
                    IPropertyList list = dest.getPropertyList(name);
                    // Lists merge by appending: merging src {a:[1]} into dest {a:[2]} leaves a as
                    // [2,1], since the existing list is reused and not cleared.
                    if(clearDest || list == null){
                        list = dest.setNewPropertyList(name);
                    }
                    doCopy((IPropertyList)value, list, clearDest);
                    break;
            }
        }
    }


    public static void copy(IPropertyList src, IPropertyList dest){
        doCopy(src, dest, true);
    }

    public static void merge(IPropertyList src, IPropertyList dest){
        doCopy(src, dest, false);
    }

    private static void doCopy(IPropertyList src, IPropertyList dest, boolean clearDest){

        if(clearDest)
            dest.clear();

        for(PropertyListEntry entry : src){
            Object value = entry.Value;

            switch(entry.Type){
                case Null:
                case Unknown:
                    dest.addString(null);  // a null entry is added as a null String
                    break;
                case Boolean:
                    dest.addBool((Boolean)value);
                    break;
                case Int32:
                    dest.addInt((Integer)value);
                    break;
                case Int64:
                    dest.addLong((Long)value);
                    break;
                case Double:
                    dest.addDouble((Double)value);
                    break;
                case String:
                    dest.addString((String)value);
                    break;
                case Calendar:
                    dest.addCalendar((Calendar)value);
                    break;
                case Binary:
                    dest.addBinary((byte[]) value);
                    break;
                case PropertyMap:
                    // Nested containers in a list always go into new elements, so for them the
                    // clearDest flag only empties an already-empty container.
                    IPropertyMap newMap = dest.addNewPropertyMap();
                    doCopy((IPropertyMap) value, newMap, clearDest);
                    break;
                case PropertyList:
                    IPropertyList newList = dest.addNewPropertyList();
                    doCopy((IPropertyList) value, newList, clearDest);
                    break;
            }
        }
    }

    /**
     * Same as SSTType.fromClass, except that JSONObject and JSONArray classes are not recognised
     * and give Unknown.
     */
    public static SSTType getSSTType(Class<?> cls){
        return cls == Boolean.class ? SSTType.Boolean :
                cls == Integer.class ? SSTType.Int32 :
                cls == Double.class ? SSTType.Double :
                cls == Long.class ? SSTType.Int64 :
                cls == String.class ? SSTType.String :
                cls == Calendar.class ? SSTType.Calendar :
                cls == byte[].class ? SSTType.Binary :
                IPropertyMap.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls) ? SSTType.PropertyMap :
                IPropertyList.class.isAssignableFrom(cls) || List.class.isAssignableFrom(cls) ? SSTType.PropertyList :
                SSTType.Unknown;
    }

    /**
     * Null and the scalar kinds count as simple; containers and Unknown do not.
     */
    public static boolean isSimpleType(SSTType type){

        switch(type){
            case Null:
            case Boolean:
            case Int32:
            case Double:
            case Int64:
            case String:
            case Calendar:
            case Binary:
                return true;
            case Unknown:
            case PropertyMap:
            case PropertyList:
            default:
                return false;
        }
    }

}
