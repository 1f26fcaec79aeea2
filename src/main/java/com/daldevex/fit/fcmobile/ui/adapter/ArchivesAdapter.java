/*
 * Feeds a read-only observable collection of archivable items to a list, handing each row's view
 * to the item itself along with the context kept at construction.
 */
package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.archives.IArchivable;

/**
 * Lists the archive's filtered items, following the collection's changes. Each item draws its own
 * row.
 */
public class ArchivesAdapter extends ObservableArrayAdapter<IArchivable>
{
    private Context _context;

    public ArchivesAdapter(Context context, int resource, ReadOnlyObservableCollection<IArchivable> objects)
    {
        super(context, resource, objects);
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The recycled convertView is passed through unchanged, so the item decides whether to
        // reuse it; position must fall within the collection's current size.
        return getItem(position).getView(position, convertView, parent, _context);
    }
}
