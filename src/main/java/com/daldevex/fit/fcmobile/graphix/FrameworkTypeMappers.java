/*
 * Keeps a class-keyed registry of IObjectMapper instances, filled once when the class is
 * initialized, with one mapper that stores an Android Bitmap as PNG bytes under the PNGBinary key.
 */
package com.daldevex.fit.fcmobile.graphix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.sst.mcosst.IObjectMap;
import com.daldevex.fit.sst.mcosst.IObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FrameworkTypeMappers {
	
	public static final Map<Class<?>, IObjectMapper> Mappers = new HashMap<Class<?>, IObjectMapper>();
	
	public static class BitmapMapper implements IObjectMapper {

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getObject(IObjectMap source, Class<T> type) {
			if (type == android.graphics.Bitmap.class) {
				// Reads back the bytes written by putObject; any type other than Bitmap falls
				// through to Utils.defaultValue.
				byte[] bytes = source.getBinary("PNGBinary");
				android.graphics.Bitmap value = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
				return type.cast(value);
			}
			
			return Utils.defaultValue(type);
		}

		@Override
		public void putObject(Object source, IObjectMap dest) {
			// Nothing is set on dest unless Utils.as yields a bitmap. PNG is lossless, so the
			// quality value of 100 does not change the stored image.
			android.graphics.Bitmap bmp = Utils.as(source, android.graphics.Bitmap.class);
			if (bmp != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				dest.setBinary("PNGBinary", baos.toByteArray());
			}
		}

		@Override
		public boolean canMapType(Class<?> type) {
			return type == android.graphics.Bitmap.class;
		}
		
	}
	
	static {
		Mappers.put(Bitmap.class, new BitmapMapper());
	}
	
	
}
