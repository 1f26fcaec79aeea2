/*
 * Fragment that only shows the fragment_bootscreen layout, inflated without attaching to container
 * so the caller attaches it.
 */
package com.daldevex.fit.fcmobile.ui;

import android.os.Bundle;

import com.daldevex.fiberchekmobile.classic.R;

public class FragmentBootscreen extends UserControl
{
	@Override
	public android.view.View onCreateView(
		android.view.LayoutInflater inflater, 
		android.view.ViewGroup container,
		Bundle savedInstanceState)
	{
        android.view.View v = inflater.inflate(
            R.layout.fragment_bootscreen, 
            container, 
            false);
        
        return v;
	}
}
