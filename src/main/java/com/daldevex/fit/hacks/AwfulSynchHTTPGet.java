/*
 * Fetches a URL's body on a worker thread while the caller blocks on a wait handle for at most
 * TIMEOUT. The worker opens the connection, keeps the response message, reads the body into
 * _contents, then clears _queryInProgress and signals the handle. After the wait, execute reads
 * that flag to tell a finished fetch from one still running.
 */
package com.daldevex.fit.hacks;

import com.daldevex.fit.dotnet.EventResetMode;
import com.daldevex.fit.dotnet.EventWaitHandle;
import com.daldevex.fit.dotnetcommons.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AwfulSynchHTTPGet {

	private static final int TIMEOUT = 6000;
	
	private String _contents;
	private URL _urlObj;
	private HttpURLConnection _urlConnection;
	private EventWaitHandle _warden;
	private boolean _queryInProgress;
	private InputStream _inputStream;
	private String _httpStatus;
	
	public AwfulSynchHTTPGet(String url) {
		try {
			_urlObj = new URL(url);
			_warden = new EventWaitHandle(false, EventResetMode.ManualReset);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	public String execute() {
		String ret = "";

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				_queryInProgress = true;
				_postInBackground();
				_queryInProgress = false;
				_warden.Set();
			}
		});

		t.start();
		_warden.WaitOne(TIMEOUT);
		// If the flag is still set after the wait, the worker has not finished, so the empty
		// string is returned instead of contents.
		if (_queryInProgress) {
			_queryInProgress = false;
		} else {
			if (_contents != null) {
				ret = _contents;
			}
		}
		
		return ret;
	}
	
	private void _postInBackground() {
		try {
			_urlConnection = (HttpURLConnection) _urlObj.openConnection();
			// Sends the request and keeps the status line's reason phrase, such as "OK", for
			// getHttpStatus.
			_httpStatus = _urlConnection.getResponseMessage();
			_inputStream = _urlConnection.getInputStream();
			_contents = Utils.readStringFromInputStream(_inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public String getHttpStatus() {
		return _httpStatus;
	}
}
