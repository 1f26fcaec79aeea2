package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldevex.fiberchekmobile.classic.R;
import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.stratasync.IStrataSyncDevice;

import java.util.List;

/**
 * Lists StrataSync devices with model, serial number and last successful sync, filled in by the
 * transformer.
 */
public class StrataSyncDeviceListAdapter extends ObservableArrayAdapter<IStrataSyncDevice>
{
	/**
	 * The type parameter is named IStrataSyncDevice, which hides the imported interface inside
	 * this declaration.
	 */
	public interface IListTransformer<IStrataSyncDevice>
	{
		void MutateRow(Row row, IStrataSyncDevice info);
	}
	
	/**
	 * View holder stored in the row view's tag, so recycled views reuse their looked-up TextViews.
	 */
	public static class Row
	{
		public TextView model;
		public TextView serialNumber;
		public TextView lastSuccessfulSync;
	}
	
	private Context _Context;
	private IListTransformer<IStrataSyncDevice> _Transformer;
	
	/**
	 * Initializes a new instance of {@link StrataSyncDeviceListAdapter}. 
	 * @param context the application context.
	 * @param textViewResourceId the resource id of the view to bind to.
	 * @param objects the list of objects.
	 * @param transformer the <see cref="IListTransformer"> to transform the row.
	 */
	public StrataSyncDeviceListAdapter(Context context, int textViewResourceId, List<IStrataSyncDevice> objects, IListTransformer<IStrataSyncDevice> transformer) 
	{
		super(context, textViewResourceId, objects);
		
		_Context = context;
		_Transformer = transformer;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Row row = null;
		
		if (view == null)
		{
			// Bind the row using the view mapping
			LayoutInflater inflater = (LayoutInflater)_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_syncable_device, parent, false);
			row = new Row();
			
			// list_item_syncable_device must define these three ids, or the fields stay null.
			row.model = (TextView)view.findViewById(R.id.model);
			row.serialNumber = (TextView)view.findViewById(R.id.serialNumber);
			row.lastSuccessfulSync = (TextView)view.findViewById(R.id.lastSuccessfulSync);
			view.setTag(row);
		} else 
		{
			row = (Row)view.getTag();
		}

		// If position is past the end, all three fields show "Unknown" instead of calling getItem.
		if (position < this.getCount())
		{
			// Make sure position is valid
			IStrataSyncDevice item = getItem(position);

			if (item != null)
			{
				// A null item leaves whatever a recycled row showed before.
				_Transformer.MutateRow(row, item);
			}
		}
		else
		{
			// inflate row with blank values
			row.model.setText("Unknown");
			row.serialNumber.setText("Unknown");
			row.lastSuccessfulSync.setText("Unknown");
		}

		return view;
	}	
}
