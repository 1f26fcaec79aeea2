package com.daldevex.fit.fcmobile.ui.adapter;

import android.content.Context;

import com.daldevex.fit.applications.binding.android.widgets.ObservableArrayAdapter;
import com.daldevex.fit.dotnet.ReadOnlyObservableCollection;
import com.daldevex.fit.fcmobile.archives.IArchivable;

import java.util.Comparator;

/**
 * Lists the archive's sorting options, following the collection's changes. ArrayAdapter labels
 * each row with the option's toString().
 */
public class ArchivesSortAdapter extends ObservableArrayAdapter<Comparator<IArchivable>>
{
    public ArchivesSortAdapter(Context context, int resource, ReadOnlyObservableCollection<Comparator<IArchivable>> objects)
    {
        super(context, resource, objects);
    }
}
