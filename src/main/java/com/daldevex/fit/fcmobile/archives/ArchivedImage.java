/*
 * Decodes the image once at construction; when decoding works, the inherited _thumbnail gets a new
 * 96 by 96 ARGB bitmap, otherwise it is left as set by ArchivedFile.
 */
package com.daldevex.fit.fcmobile.archives;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;

public class ArchivedImage extends ArchivedFile {
	public ArchivedImage(File file) {
		super(file);
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());

		// decodeFile returns null for unreadable or non-image files. For an 800-pixel-wide image,
		// the source runs from column 100 to 700.
		if (bm != null) {

			int thumbnailHeight = 96;
			int thumbnailWidth = 96;

			Bitmap thumbnail = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(thumbnail);
			Paint paint = new Paint();
			// Drop the outer eighth on each side and scale the rest into the thumbnail
			Rect source = new Rect(bm.getWidth()/8, 0, bm.getWidth()/8*7, bm.getHeight());
			Rect destination = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

			canvas.drawBitmap(bm, source, destination, paint);

			_thumbnail = thumbnail;
		}
	}
}
