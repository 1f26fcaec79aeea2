/*
 * Turns an object into a property map and back, and moves that map to and from JSON text or
 * compressed Base64. The class holds one IPropertyMap and two flags, one for each direction.
 * Serialize fills a fresh map and enables the JSON getters. SetRawJSON, SetData and
 * SetCompressedBase64JSON load a map and enable Deserialize. Each of these calls clears the other
 * direction's flag, so output and Deserialize must follow a matching setup call.
 */
package com.daldevex.fit.sst.mcosst;

import android.util.Base64;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;

public class MCOSSTSerializer {
    private IPropertyMap _data;
    private boolean _serializationReady;
    private boolean _deserializationReady;

    public void Serialize(Object obj) {
        // With no mappers, ObjectMap starts with an empty mapper table, so only IObjectMappable
        // objects can be written.
        Serialize(obj, null);
    }

    public void Serialize(Object obj, Map<Class<?>, IObjectMapper> mappers) {
        if (obj == null) {
            throw new NullArgumentException("obj");
        }

        _data = new PropertyMap();
        ObjectMap map = new ObjectMap(_data, mappers);
        // setRootObject clears the new map and writes obj's properties at its top level rather
        // than under a name.
        map.setRootObject(obj);
        this._serializationReady = true;
        this._deserializationReady = false;
    }

    public IPropertyMap GetData()
    {
        return _data;
    }

    public String GetRawJSON(boolean readableFormat)
    {
        if (!this._serializationReady)
        {
            throw new IllegalStateException("Object not serialized. Must first call Serialize().");
        }

        StringBuilder sb = new StringBuilder();
        SSTUtils.writeJSON(this._data, sb, readableFormat);
        return sb.toString();
    }

    public String GetCompressedBase64JSON()
    {
        if (!this._serializationReady)
        {
            throw new IllegalStateException("Object not serialized. Must first call Serialize().");
        }

        // The compact form is used because this text is only compressed, never read directly.
        String rawJSON = GetRawJSON(false);
        byte[] bytes = Utils.getBytes(rawJSON);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Utils.compressStream(bais, baos);

        // NO_WRAP gives one line of Base64 with no line breaks, matching the flag
        // SetCompressedBase64JSON decodes with.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public void SetRawJSON(String json)
    {
        _data = new PropertyMap();
        SSTUtils.readJSONString(json, _data);
        this._deserializationReady = true;
        this._serializationReady = false;
    }

    public void SetData(IPropertyMap data)
    {
        _data = data;
        this._deserializationReady = true;
        this._serializationReady = false;
    }

    /**
     * Reverses GetCompressedBase64JSON by decoding, then decompressing, then parsing. SetRawJSON
     * sets the readiness flags.
     */
    public void SetCompressedBase64JSON(String base64)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Utils.decompressStream(bais, baos);
        SetRawJSON(Utils.getString(baos.toByteArray()));
    }

    public <T> T Deserialize(Class<T> type)
    {
        return Deserialize(null, type);
    }

    public <T> T Deserialize(Map<Class<?>, IObjectMapper> mappers, Class<T> type)
    {
        if (!this._deserializationReady)
        {
            throw new IllegalStateException("Source not set. Must first call SetRawJSON() or SetCompressedBase64().");
        }

        // Each call builds a new ObjectMap, so its shared stack level starts at zero and the
        // mappers are checked against canMapType again.
        ObjectMap map = new ObjectMap(_data, mappers);
        return map.getRootObject(type);
    }
}
