/*
 * Renders each ZoneEvaluationResult as a row with a pass or fail icon and the zone name, in both
 * the collapsed view and the drop-down list. Each row is inflated once and then recycled. A
 * ZoneResultRow holder stored in the view's tag keeps the child views found at inflation, so a
 * reused row only has its data rebound.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.fcmobile.inspection.ZoneEvaluationResult;

public class ZoneAdapter extends ArrayAdapter<ZoneEvaluationResult>
{
	/**
	 * Set by the constructor, so each instance uses the context it was created with.
	 */
	private Context _Context;

	/**
	 * Holds the child views of one inflated row, so a recycled row needs no findViewById calls.
	 */
	private static class ZoneResultRow 
	{
		public ImageView zonePassFailIcon;
		public TextView  zoneName;
	}

	public ZoneAdapter(Context context, int resource)
	{
		super(context, resource);
		_Context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// Drop-down entries use the same row layout and binding as the selected view.
		return getView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ZoneResultRow content;
		// reuse existing row views
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.usercontrol_zoneresult, parent, false);
			content = new ZoneResultRow();
			content.zonePassFailIcon = (ImageView) row.findViewById(R.id.zonePassFailIcon);
			content.zoneName = (TextView) row.findViewById(R.id.zoneName);
			row.setTag(content);
		}
		else
		{
			// Only this method builds rows and tags them, so a recycled view's tag is a
			// ZoneResultRow.
			content = (ZoneResultRow) row.getTag();
		}
		// set content for this row
		ZoneEvaluationResult res = getItem(position);
		// A null item leaves a recycled row showing whatever it displayed before.
		if(res != null)
		{
			// PassesAll true picks ic_pass and false picks ic_fail.
			Drawable d = res.PassesAll ? _Context.getResources().getDrawable(R.drawable.ic_pass) : _Context.getResources().getDrawable(R.drawable.ic_fail);
			content.zonePassFailIcon.setImageDrawable(d);
			content.zoneName.setText(res.Name);
		}
		return row;
	}
}
