/*
 * Reads a PNG file's text metadata and turns the JSON stored under one key into a property map. On
 * any failure the exception is printed and an empty or partly filled map is returned.
 */
package com.daldevex.fit.fcmobile.archives;

import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkTextVar;

import com.daldevex.fit.sst.IPropertyMap;
import com.daldevex.fit.sst.PropertyMap;
import com.daldevex.fit.sst.SSTUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Provides a method for parsing a PNG image's metadata into a property map.
 *
 */
public class PNGImageParser {
    public IPropertyMap parse(File in) {
        IPropertyMap propertyMap = new PropertyMap();

        try (FileInputStream fis = new FileInputStream(in)) {
            PngReader pngReader = new PngReader(fis);

            // Reads every chunk while skipping pixel rows, so text chunks that come after the
            // image data are available without decoding the image.
            pngReader.readSkippingAllRows();

            List<? extends PngChunkTextVar> chunks = pngReader.getMetadata().getTxtsForKey("JDSUMetadata");
            // Only the first text chunk with this key is parsed.
            if (chunks != null && chunks.size() > 0) {
                String json = chunks.get(0).getVal();
                SSTUtils.readJSONString(json, propertyMap);
            }

            fis.close();

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return propertyMap;
    }
}
