/*
 * Groups an image bitmap with circle and line overlays and a FeatureInfoMap, and serializes them
 * two ways: through IObjectMap keys and through Kryo. The IObjectMap form stores the bitmap as a
 * collection of zero or one element. The Kryo form writes the bitmap as length-prefixed PNG bytes
 * followed by the other members, so read must consume fields in exactly the order write produces
 * them.
 */
package com.daldevex.fit.fcmobile.graphix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMappable;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * An overlay for an image, it includes:
 * A bitmap that contains an image
 * Circle overlays
 * Line overlays
 * A feature info map
 * *
 */
public class GraphicOverlay implements IObjectMappable, Serializable, KryoSerializable {

	private static final long serialVersionUID = 1701195888641477490L;
	
	// Version
	public static final Version CurVersion = new Version("1.0.1");
	/**
	 * Overwritten by the value read in either format, so the stored version survives a round trip.
	 */
	private Version version = CurVersion;
	
	public List<CircleOverlay> Circles;
	public List<LineOverlay> Lines;
	public Bitmap Bitmap;	
	public FeatureInfoMap FeatureInfoMap;	
		
	public GraphicOverlay() {
		Circles = new ArrayList<CircleOverlay>();
		Lines = new ArrayList<LineOverlay>();
	}
	
	public GraphicOverlay(IObjectMap data) {
		version = data.getObject("Version", Version.class);
		Circles = new ArrayList<CircleOverlay>(data.getCollection("Circles", CircleOverlay.class));
		Lines = new ArrayList<LineOverlay>(data.getCollection("Lines", LineOverlay.class));
		
		// Only the first bitmap in the stored collection is kept; an empty collection leaves
		// Bitmap null.
		List<Bitmap> bitmaps = new ArrayList<Bitmap>(data.getCollection("Bitmaps", Bitmap.class));
		if(bitmaps.size() > 0) {
			Bitmap = bitmaps.get(0);
		}
		FeatureInfoMap = data.getObject("FeatureInfoMap", FeatureInfoMap.class);
	}
	
	@Override
	public void MapTo(IObjectMap data) {
		data.setObject("Version", version);
		data.setCollection("Circles", Circles);
		data.setCollection("Lines", Lines);
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		if(Bitmap!= null) {
			bitmaps.add(Bitmap);
		}
		data.setCollection("Bitmaps", bitmaps);
		data.setObject("FeatureInfoMap", FeatureInfoMap);
	}
	
	@Override
	public void read(Kryo kryo, Input input) {
		// Read as a variable-length non-negative int, matching writeInt(..., true) in write; zero
		// means no bitmap bytes follow.
		int bmpLen = input.readInt(true);
		if (bmpLen < 0) {
			throw new KryoException("Invalid bitmap length: " + bmpLen);
		}
		ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
		// The copy buffer is capped at 8192 bytes, so a large declared length is not allocated up
		// front and the output stream grows only as bytes are actually read.
		byte[] chunk = new byte[Math.min(bmpLen, 8192)];
		int remaining = bmpLen;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			input.readBytes(chunk, 0, count);
			bmpStream.write(chunk, 0, count);
			remaining -= count;
		}
		byte[] bmpByte = bmpStream.toByteArray();
		Bitmap = BitmapFactory.decodeByteArray(bmpByte, 0, bmpByte.length);
		
		// Order here must match write: circles, lines, feature map, then version.
		Circles = kryo.readObject(input, ArrayList.class);
		Lines = kryo.readObject(input, ArrayList.class);
		FeatureInfoMap = kryo.readObject(input, FeatureInfoMap.class);		
		version = kryo.readObject(input, Version.class);
	}
	
	@Override
	public void write(Kryo kryo, Output output) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// a missing bitmap is written as zero bytes
		if (Bitmap != null) {
			// PNG is lossless, so the quality argument 0 does not reduce the image.
			Bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 0, byteStream);
		}
		byte[] bmpByte = byteStream.toByteArray();
		output.writeInt(bmpByte.length, true);
		output.write(bmpByte, 0, bmpByte.length);
		kryo.writeObject(output, Circles);
		kryo.writeObject(output, Lines);
		kryo.writeObject(output, FeatureInfoMap);
		kryo.writeObject(output, version);
	}
}
