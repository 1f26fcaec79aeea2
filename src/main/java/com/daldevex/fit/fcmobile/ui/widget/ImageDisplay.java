/*
 * A touch-zoomable image view that keeps the user's zoom for as long as frames keep the same size
 * and magnification.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.daldevex.fit.fcmobile.microscopes.MagnificationType;

public class ImageDisplay extends TouchImageView
{
	private int _lastHeight;
	private int _lastWidth;
	private MagnificationType _lastMagnification = MagnificationType.Low;
		
	public ImageDisplay(Context context)
	{
		super(context);
	}

	public ImageDisplay(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public void setImageBitmap(Bitmap bm, MagnificationType magnification)
	{
		// The scale resets when the bitmap size or the magnification differs from the last frame.
		// The stored size starts at 0 by 0, so the first frame of any nonzero size resets it.
		if (bm.getHeight() != _lastHeight || bm.getWidth() != _lastWidth || magnification != _lastMagnification)
		{
			_lastHeight = bm.getHeight();
			_lastWidth = bm.getWidth();
			_lastMagnification = magnification;
			this.resetScale();
		}
		
		super.setImageBitmap(bm);
	}
}
