package com.daldevex.fit.fcmobile.ui;

import android.os.Bundle;

import com.daldevex.fiberchekmobile.classic.R;

/**
 * Home screen shown by ActivityMain while no device is selected. It only inflates its layout.
 */
public class FragmentSplashscreen extends UserControl
{
	@Override
	public android.view.View onCreateView(
		android.view.LayoutInflater inflater,
		android.view.ViewGroup container,
		Bundle savedInstanceState)
	{
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(
            R.layout.fragment_splashscreen,
            container,
            false);
	}
}
