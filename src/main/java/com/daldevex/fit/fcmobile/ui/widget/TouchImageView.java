package com.daldevex.fit.fcmobile.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and lets the user zoom it with two fingers (up to
 * MAX_SCALE times the fitted size) and pan it with one. The zoom survives new images until
 * resetScale.
 */
public class TouchImageView extends ImageView
{
	private static final float MAX_SCALE = 4f;

	// Zoom and pan applied on top of the fitted image, in view coordinates.
	private Matrix _userMatrix;
	private float _userScale = 1f;
	private ScaleGestureDetector _scaleDetector;
	private final PointF _lastTouch = new PointF();
	private int _activePointerId = MotionEvent.INVALID_POINTER_ID;

	public TouchImageView(Context context)
	{
		super(context);
		sharedConstructor(context);
	}

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		sharedConstructor(context);
	}

	private void sharedConstructor(Context context)
	{
		_userMatrix = new Matrix();
		_scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		setScaleType(ScaleType.MATRIX);
		applyMatrix();
	}

	/**
	 * Drops the user's zoom and pan, showing the whole image fitted to the view again.
	 */
	public void resetScale()
	{
		_userMatrix.reset();
		_userScale = 1f;
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a drawable before the fields exist.
		if (_userMatrix != null)
			applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		_scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			_activePointerId = event.getPointerId(0);
			_lastTouch.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(_activePointerId);
			// Panning pauses while a pinch is in progress.
			if (index >= 0 && !_scaleDetector.isInProgress())
			{
				_userMatrix.postTranslate(event.getX(index) - _lastTouch.x, event.getY(index) - _lastTouch.y);
				applyMatrix();
			}
			if (index >= 0)
				_lastTouch.set(event.getX(index), event.getY(index));
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When the panning finger lifts, another one takes over without a jump.
			if (event.getPointerId(event.getActionIndex()) == _activePointerId)
			{
				int other = event.getActionIndex() == 0 ? 1 : 0;
				_activePointerId = event.getPointerId(other);
				_lastTouch.set(event.getX(other), event.getY(other));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_activePointerId = MotionEvent.INVALID_POINTER_ID;
			break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// The zoom stays between the fitted size and MAX_SCALE times it.
			float target = Math.max(1f, Math.min(MAX_SCALE, _userScale * detector.getScaleFactor()));
			float factor = target / _userScale;
			_userScale = target;
			_userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			applyMatrix();
			return true;
		}
	}

	/**
	 * Sets the image matrix to the fitted image with the user's zoom and pan, keeping the image
	 * over the view: centred where it is smaller than the view, edge to edge where it is larger.
	 */
	private void applyMatrix()
	{
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (drawable == null || viewWidth == 0 || viewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;

		Matrix matrix = new Matrix();
		RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.setRectToRect(image, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		matrix.postConcat(_userMatrix);

		matrix.mapRect(image);
		float dx = boundDelta(image.left, image.right, viewWidth);
		float dy = boundDelta(image.top, image.bottom, viewHeight);
		if (dx != 0 || dy != 0)
		{
			_userMatrix.postTranslate(dx, dy);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}

	// The shift that brings an image span [start, end] back over a view span [0, size].
	private static float boundDelta(float start, float end, int size)
	{
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
