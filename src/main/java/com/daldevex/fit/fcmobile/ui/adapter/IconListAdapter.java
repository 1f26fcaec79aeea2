package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;

import java.util.List;

/**
 * Array adapter whose rows show an icon and text, filled in by the transformer passed to the
 * constructor.
 */
public class IconListAdapter<T> extends ObservableArrayAdapter<T>
{
	/**
	 * Called for each non-null item to set the row's icon and text.
	 */
	public interface IIconListTransformer<T>
	{
		void MutateRow(Row row, T info);
	}
	
	/**
	 * View holder, stored in the row view's tag so recycled views skip findViewById.
	 */
	public static class Row
	{
		public TextView text;
		public ImageView icon;
	}
	
	private Context _Context;
	private IIconListTransformer<T> _Transformer;
	
	/**
	 * Initializes a new instance of {@link IconListAdapter}.
	 * @param context the application context.
	 * @param textViewResourceId the resource id of the view to bind to.
	 * @param objects the list of objects.
	 * @param transformer the <see cref="IIconListTransformer"> to transform the row.
	 */
	public IconListAdapter(Context context, int textViewResourceId, List<T> objects, IIconListTransformer<T> transformer) 
	{
		super(context, textViewResourceId, objects);
		
		_Context = context;
		_Transformer = transformer;
	}
	
	/**
	 * Dropdown rows reuse getView, so a spinner's open list looks the same as its closed row.
	 */
	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
		return getView(position, convertView, parent);
    }
	   
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Row row = null;
		
		if (view == null)
		{
			// Bind the row using the view mapping
			LayoutInflater inflater = (LayoutInflater)_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_with_icon, parent, false);
			row = new Row();
			
			// The row layout must use these support-library ids, or the fields stay null.
			row.icon = (ImageView)view.findViewById(android.support.v4.R.id.icon);
			row.text = (TextView)view.findViewById(android.support.v4.R.id.text);
			view.setTag(row);

		} else 
		{
			row = (Row)view.getTag();
		}

		// If position is past the end, show a blank icon and "Unknown" instead of calling getItem.
		if (this.getCount() > position)
		{
			// Make sure position is valid
			T item = getItem(position);

			if (item != null)
			{
				// A null item leaves whatever a recycled row showed before.
				_Transformer.MutateRow(row, item);
			}
		}
		else
		{
			// inflate row with blank values
			
			row.icon.setImageDrawable(_Context.getResources().getDrawable(R.drawable.ic_blank));
			row.text.setText("Unknown");
		}

		return view;
	}
}
