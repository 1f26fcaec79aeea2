/*
 * A vertical progress bar whose fill image follows a focus region. Each constructor starts the
 * region at NONE. setRegion decodes that region's bitmap and wraps it in a ClipDrawable, which
 * shows the image vertically in proportion to the progress level. It installs this as the progress
 * drawable with a maximum of 255 and then restores the progress that was showing before.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.microscopes.FocusRegion;

public class FocusBar extends ProgressBar {

	Context _context;
	FocusRegion _currentRegion;
	
	public FocusBar(Context context) {
		super(context);
		_context = context;
		_currentRegion = FocusRegion.NONE;
	}
	
	public FocusBar (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		_currentRegion = FocusRegion.NONE;
	}

	public FocusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		_currentRegion = FocusRegion.NONE;
	}
	
	public void setRegion(FocusRegion region)
	{
		// The same region returns early once its drawable is applied, so the bitmap isn't decoded
		// and the drawable rebuilt on every update.
		if (_currentRegion.equals(region) && this.getProgressDrawable() instanceof ClipDrawable)
			return;
		
		_currentRegion = region;
		
		// Blue is the fallback, so NONE and any region without its own case below keep this
		// drawable.
		int id = R.drawable.fqm_blue;
		
		switch (region)
		{
		case RED:
			id = R.drawable.fqm_red;
			break;
		case YELLOW:
			id = R.drawable.fqm_yellow;
			break;
		case GREEN:
			id = R.drawable.fqm_green;
			break;
		}
		
		// Read before the drawable is replaced, so that the new one can be driven to the same
		// level.
		int curProgress = this.getProgress();
		
		BitmapDrawable regionDrawable = new BitmapDrawable(_context.getResources(), BitmapFactory.decodeResource(_context.getResources(), id));
		ClipDrawable progress = new ClipDrawable(regionDrawable, 80, ClipDrawable.VERTICAL);
		
		this.setProgressDrawable(progress);

		// Progress goes to 1 and then back, so the last setProgress sees a changed value and
		// pushes the saved level into the new clip drawable. With a maximum of 255, a progress of
		// 128 shows about half the image.
		this.setProgress(1);
		this.setMax(255);
		this.setProgress(curProgress);
		this.setBackgroundResource(R.drawable.focus_background);
		this.invalidate();
	}
	
}
