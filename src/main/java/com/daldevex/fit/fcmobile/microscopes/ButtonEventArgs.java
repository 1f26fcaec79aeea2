/*
 * Holds which microscope buttons were pressed for one button event, plus a handled flag that
 * listeners can set and read back. Every flag has a setter, so any of them can change after
 * construction.
 */
package com.daldevex.fit.fcmobile.microscopes;

import com.daldevex.fit.dotnet.EventArgs;

public class ButtonEventArgs extends EventArgs
{
	private boolean _focusButtonPressed;

	public void setFocusButtonPressed(boolean value)
	{
		_focusButtonPressed = value;
	}

	public boolean getFocusButtonPressed()
	{
		return _focusButtonPressed;
	}

	private boolean _captureButtonPressed;

	public void setCaptureButtonPressed(boolean value)
	{
		_captureButtonPressed = value;
	}

	public boolean getCaptureButtonPressed()
	{
		return _captureButtonPressed;
	}
	
	private boolean _magnificationButtonPressed;

	public void setMagnificationButtonPressed(boolean value)
	{
		_magnificationButtonPressed = value;
	}

	public boolean getMagnificationButtonPressed()
	{
		return _magnificationButtonPressed;
	}
	
	/**
	 * Neither constructor sets this, so it starts false until a listener calls setHandled.
	 */
	private boolean _handled;

	public void setHandled(boolean value)
	{
		_handled = value;
	};

	public boolean getHandled()
	{
		return _handled;
	};

	/**
	 * For events without a magnification button: the magnification flag is set to false
	 * explicitly.
	 */
	public ButtonEventArgs(boolean focusButtonPressed, boolean captureButtonPressed)
	{
		_focusButtonPressed = focusButtonPressed;
		_captureButtonPressed = captureButtonPressed;
		_magnificationButtonPressed = false;
	}
	
	public ButtonEventArgs(boolean focusButtonPressed, boolean captureButtonPressed, boolean magnificationButtonPressed)
	{
		_focusButtonPressed = focusButtonPressed;
		_captureButtonPressed = captureButtonPressed;
		_magnificationButtonPressed = magnificationButtonPressed;
	}
}
