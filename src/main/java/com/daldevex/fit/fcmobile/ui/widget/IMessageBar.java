/*
 * A status message handler that is also given the text view and the layout it shows messages in.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.IStatusMessageHandler;

public interface IMessageBar extends IStatusMessageHandler
{
	void setTextView(ObservableTextView textView);
	void setLayout(ObservableLinearLayout view);
}
