/*
 * Logs status text and shows it in a layout and text view pair. The latest text is kept in
 * _lastMessage even while either view is missing, and whichever setter supplies the second view
 * replays a stored non-empty message. Display changes are posted to the layout's thread and read
 * _lastMessage only when they run, so queued posts all show the newest text. PostMessage and
 * PostText behave the same, and ClearMessage empties the stored text and hides the layout.
 */
package com.daldevex.fit.fcmobile.ui.widget;

import android.view.View;

import com.daldevex.fit.applications.binding.android.widgets.ObservableLinearLayout;
import com.daldevex.fit.applications.binding.android.widgets.ObservableTextView;
import com.daldevex.fit.fcmobile.application.IStatusMessageHandler;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

public class StatusBarViewPanel implements IStatusMessageHandler,
		IMessageBar
{
	ILogger _logger;
	ObservableTextView _textView;
	ObservableLinearLayout _view;
	String _lastMessage;
	
	public StatusBarViewPanel()
	{
		_logger = FCMLog.getLogger(this);
		// An empty string means no message, so views set after a clear show nothing.
		_lastMessage = "";
		
	}

	@Override
	public void setTextView(ObservableTextView textView)
	{
		_textView = textView;
		if (!_lastMessage.equals("") && (_view!=null))
			PostMessage(_lastMessage);
	}

	@Override
	public void setLayout(ObservableLinearLayout view)
	{
		_view = view;
		if (!_lastMessage.equals("") && (_textView!=null))
			PostMessage(_lastMessage);
	}
	
	@Override
	public void PostMessage( final String text)
	{
		_logger.Info(text);
		_lastMessage = text;
		if ((_view != null) && (_textView != null))
		{
			_view.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because either view may be set to null before the posted task
					// runs.
					if ((_view != null) && (_textView != null))
					{
						_view.setVisibility(View.VISIBLE);
						_textView.setText(_lastMessage);
					}
				}
			});
		}
	}

	@Override
	public	void PostText(final String text)
	{
		_logger.Info(text);
		_lastMessage = text;
		if ((_view != null) && (_textView != null))
		{
			_view.post(new Runnable() {
				@Override
				public void run() {
					if ((_view != null) && (_textView != null))
					{
						_view.setVisibility(View.VISIBLE);
						_textView.setText(_lastMessage);
					}
				}
			});
		}
	}

	@Override
	public void ClearMessage()
	{
		_logger.Info("--STATUS BAR CLEARED--");
		_lastMessage = "";
		
		if ((_view != null) && (_textView != null))
		{
			_view.post(new Runnable()
			{
				@Override
				public void run()
				{
					if ((_view != null) && (_textView != null))
					{
						_view.setVisibility(View.GONE);
						_textView.setText(_lastMessage);
					}
				}
			});
		}
	}
}
