/*
 * A LinearLayout that adds only the standard constructors, including the attribute-set ones that
 * are used when inflating from layout XML.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResultsSummary extends LinearLayout
{

	public ResultsSummary(Context context)
	{
		super(context);
	}
	
	public ResultsSummary(Context context, AttributeSet set)
	{
		super(context, set);
	}
	
	public ResultsSummary(Context context, AttributeSet set, int style)
	{
		super(context, set, style);
	}

}
