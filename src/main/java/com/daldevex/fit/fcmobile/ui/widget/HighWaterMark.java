/*
 * Draws a marker bitmap at a height set by a level from 0 to 255, and exposes enabled and visible
 * state as observable properties. onMeasure and onSizeChanged capture the view size, which fixes
 * the drawing rectangle: the marker spans the full width, and its bottom edge sits level/255 of
 * the way up from the bottom. The enabled and visible setters change the view and raise a
 * property-changed event carrying the property name and the old and new values.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.IObservableView;
import com.daldevex.fit.dotnet.INotifyPropertyChanged;
import com.daldevex.fit.dotnet.IPropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEvent;
import com.daldevex.fit.dotnet.PropertyChangedEventArgsT;

public class HighWaterMark extends View implements IObservableView
{
	/**
	 * Property names sent in the change events raised by the two setters below.
	 */
	public static final String IsEnabled = "IsEnabled";
	public static final String IsVisible = "IsVisible";
	
	private final int _min = 0;
	private final int _max = 255;
	
	private Bitmap _mark;
	private Rect _src;
	private RectF _dst;
	
	
	private int _level = 0;
	private int _height = 0;
	private float _ratio= 0.0f;
	private Paint _paint;
	
	/* Observable properties */
	private PropertyChangedEvent _propertyChangedEvent;
	/**
	 * Sender passed with every property-changed event.
	 */
	private final INotifyPropertyChanged _this;
	
	public HighWaterMark(Context context)
	{
		super(context);
		
		this._propertyChangedEvent = new PropertyChangedEvent();
		this._this = this;
		
		init(context);
	}

	public HighWaterMark(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this._propertyChangedEvent = new PropertyChangedEvent();
		this._this = this;
		
		init(context);
	}

	public HighWaterMark(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		this._propertyChangedEvent = new PropertyChangedEvent();
		this._this = this;
		
		init(context);
	}
	
	private void init(Context context)
	{
		_paint = new Paint();
		_mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.highwater);
		// The whole bitmap is the source. The destination starts at the bitmap's natural size
		// until a width and a level are applied.
		_src = new Rect(0, 0, _mark.getWidth(), _mark.getHeight());
		_dst = new RectF(0, 0, _src.width(), _src.height());
	}
	
	public int getLevel()
	{
		return _level;
	}
	
	public void setLevel(int level)
	{
		// A call before the view has a height, or with the current level, changes nothing, and the
		// value is not kept for later. Example: with a height of 200 and a bitmap 20 high, level
		// 128 gives a ratio of about 0.502, a bottom of about 99.6 and a top of about 79.6. Level
		// 300 is clamped to 255, which puts the bottom at 0 and the marker just above the top
		// edge.
		if ((_height != 0) && (level != _level))
		{
			
			if (level > _max)
				level = _max;
			
			_level = (level < _min) ? _min : level;
			_ratio = (float)_level / (float)_max;
			
			_dst.top = _height - (_height * _ratio) - _src.height();
			_dst.bottom = _height - (_height * _ratio);
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		_height = MeasureSpec.getSize(heightMeasureSpec);
		// Setting right to the full width stretches the marker horizontally across the view.
		_dst.right = MeasureSpec.getSize(widthMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The size is stored and the vertical position is recomputed for the current level.
		_height = h;
		_dst.right = w;
		_dst.top = _height - (_height * _ratio) - _src.height();
		_dst.bottom = _height - (_height * _ratio);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// At level 0 no marker is drawn, even though its rectangle would sit just inside the
		// bottom edge.
		if (_level != 0)
		{
			canvas.drawBitmap(_mark, _src, _dst, _paint);
		}
	}

	@Override
	public void setIsEnabled(boolean newValue)
	{
		boolean oldValue = this.getIsEnabled();
		
		if (newValue != oldValue)
		{
			super.setEnabled(newValue);
			_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsEnabled, oldValue, newValue));
		}
		
	}

	@Override
	public boolean getIsEnabled()
	{
		return super.isEnabled();
	}
	
	@Override 
	public void setIsVisible(boolean newValue)
	{
		boolean oldValue = this.getIsVisible();
		
		if (newValue != oldValue)
		{
			// Hiding uses GONE, so a hidden mark also gives up its layout space.
			if (newValue)
				super.setVisibility(View.VISIBLE);
			else
				super.setVisibility(View.GONE);
			_propertyChangedEvent.Invoke(_this, new PropertyChangedEventArgsT<Boolean>(IsVisible, oldValue, newValue));
		}
	}
	
	@Override
	public boolean getIsVisible()
	{
		// INVISIBLE and GONE both read as not visible.
		return (super.getVisibility() == View.VISIBLE) ? true : false;
	}

	@Override
	public IPropertyChangedEvent PropertyChanged()
	{
		return _propertyChangedEvent;
	}
}
