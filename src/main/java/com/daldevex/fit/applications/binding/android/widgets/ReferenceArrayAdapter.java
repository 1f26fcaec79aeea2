/*
 * Array adapter that keeps a reference to the list it was built with: each constructor passes the
 * list to ArrayAdapter and then stores it through one shared helper.
 */
package com.daldevex.fit.applications.binding.android.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ReferenceArrayAdapter<T> extends ArrayAdapter<T>
{
    /**
     * The list given to the constructor, kept so subclasses can reach it directly.
     */
    protected List<T> _internal;

    public ReferenceArrayAdapter(Context context, int resource,
                                 int textViewResourceId,
                                 List<T> list)
    {
        super(context, resource, textViewResourceId, list);
    	_sharedConstructor(context, list);
    }
    
    private void _sharedConstructor(Context context, List<T> list)
    {
    	_internal = list;
    }

    public ReferenceArrayAdapter(Context context,
    									   int textViewResourceId,
    									   List<T> list)
    {
        super(context, textViewResourceId, list);
    	_sharedConstructor(context, list);
    }
}
