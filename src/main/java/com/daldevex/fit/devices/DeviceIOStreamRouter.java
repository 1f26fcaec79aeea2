package com.daldevex.fit.devices;

import com.daldevex.fit.dotnet.EventArgs;
import com.daldevex.fit.dotnet.EventHandlerDelegate;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerEvent;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.usbpowermeter.DeviceIOStream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/// <summary>
/// <para>Class: DeviceIOStreamRouter</para>
/// <para>This class is a layer between several IDeviceIOStream objects and another object that
/// is the final input object.  It forwards data read from the input streams and writes
/// data to the output streams.</para>
/// </summary>
public class DeviceIOStreamRouter extends DeviceIOStream implements IDeviceIOStream {
	private boolean _isDisposed;
	private EventHandlerTDelegate<DataEventArgs> _dataRead;
	private EventHandlerDelegate _closed;
	/**
	 * One handler instance is reused so that AddHandler and RemoveHandler on each stream refer to
	 * the same object. Replacing it would leave the old subscriptions attached.
	 */
	private IEventHandlerT<DataEventArgs> _dataHandler;
	private HashMap<String,IDeviceIOStream> _streamMap;
	private Set<String> _inputs;
    private Set<String> _outputs;
    /**
     * Guards _inputs and _outputs only. _streamMap is read and changed outside this lock.
     */
    private Object _syncLock;

    //region Initialization

    public DeviceIOStreamRouter() {
		this._dataRead = new EventHandlerTDelegate<DataEventArgs>();
		this._closed = new EventHandlerDelegate();
		this._dataHandler = new IEventHandlerT<DataEventArgs>() {
			@Override
			public void Invoke(Object sender, DataEventArgs e) {
				DeviceIOStreamRouter.this.stream_DataRead(sender, e);
			}
		};
		this._streamMap = new HashMap<String,IDeviceIOStream>();
		this._inputs = new HashSet<String>();
		this._outputs = new HashSet<String>();
		this._syncLock=new Object();
	}

    //endregion Initialization

    //region Public/Protected Methods

    /// <summary>
    /// Sets a single input stream.
    /// </summary>
    /// <param name="name">Name of the stream or null to leave no input</param>
    public void SetInput(String name) {
        // Checked before the lock is taken. A null name is allowed and leaves no input.
        if ((name != null) && (!_streamMap.containsKey(name)))
            throw new IllegalArgumentException(String.format(Locale.US, "\"%s\" is not an existing stream name.", name));

        synchronized (_syncLock) {
            _inputs.clear();

            // Detaches from every mapped stream, not only the previous input, so that afterwards
            // at most the new input is subscribed.
            for (IDeviceIOStream stream : _streamMap.values())
                stream.DataRead().RemoveHandler(_dataHandler);

            if (name != null) {
                _inputs.add(name);
                OnInputAdded(name);
            }
        }
    }
 
    /// <summary>
    /// Sets a single output stream.
    /// </summary>
    /// <param name="name">Name of the stream or null to leave no output</param>
    public void SetOutput(String name) {
        if ((name != null) && (!_streamMap.containsKey(name)))
            throw new IllegalArgumentException(String.format(Locale.US, "\"%s\" is not an existing stream name.", name));

        synchronized (_syncLock) {
            _outputs.clear();

            if (name != null) {
                _outputs.add(name);
            }
        }
    }

	/// <summary>
	///Adds a specified input stream 
	/// </summary>
	/// <param name="name">Name of the stream</param>
	public void AddInput(String name)
	{
		if (!_streamMap.containsKey(name))
			throw new IllegalArgumentException(String.format(Locale.US,"\"%s\" is not an existing stream name.", name));

		synchronized(_syncLock)
		{
			_inputs.add(name);

			OnInputAdded(name);
		}
	}

	/// <summary>
	/// Removes a specified input stream
	/// </summary>
	/// <param name="name">Name of the stream</param>
	public void RemoveInput(String name)
	{
		if (!_streamMap.containsKey(name))
			throw new IllegalArgumentException(String.format(Locale.US,"\"%s\" is not an existing stream name.", name));

		synchronized(_syncLock)
		{
			_inputs.remove(name);

			OnInputRemoved(name);
		}
	}

	/// <summary>
	/// Adds a specified output stream.
	/// </summary>
	/// <param name="name">Name of the stream</param>
	public void AddOutput(String name)
	{
		if (!_streamMap.containsKey(name))
			throw new IllegalArgumentException(String.format(Locale.US,"\"%s\" is not an existing stream name.", name));

		synchronized(_syncLock)
		{
			_outputs.add(name);
		}
	}

	/// <summary>
	/// Removes a specified output stream.
	/// </summary>
	/// <param name="name">Name of the stream</param>
	public void RemoveOutput(String name)
	{
		if (!_streamMap.containsKey(name))
			throw new IllegalArgumentException(String.format(Locale.US,"\"%s\" is not an existing stream name.", name));

		synchronized(_syncLock)
		{
			_outputs.remove(name);
		}
	}

	/// <summary>
	/// Enumerates the input streams.
	/// </summary>
	public Iterator<String> getInputs()
	{
		// Iterates the live set, not a copy. Changing the inputs while iterating may throw
		// ConcurrentModificationException.
		return _inputs.iterator() ;
	}

	/// <summary>
	/// Enumerates the output streams.
	/// </summary>
	public Iterator<String> getOutputs()
	{
		return _outputs.iterator();
	}

	protected HashMap<String, IDeviceIOStream> getStreamMap() {
		return _streamMap;
	}

	/**
	 * A name must be added here before SetInput, AddInput or the output methods will accept it.
	 */
	protected void AddStream(String name, IDeviceIOStream stream)
	{
		_streamMap.put(name,stream);
	}

	/**
	 * The handler is detached before the stream is dropped from the map, because OnInputRemoved
	 * looks the stream up by name. Returns true also when the name was never present.
	 */
	protected boolean RemoveStream(String name)
	{
		if(_streamMap.containsKey(name))
		{
			OnInputRemoved(name);
		}

		synchronized (_syncLock) {

			_inputs.remove(name);
			_outputs.remove(name);
		}

		_streamMap.remove(name);

		return !_streamMap.containsKey(name);
	}

	public Set<String> getStreamNames()
	{
		return _streamMap.keySet();
	}

	public IDeviceIOStream GetStream(String name)
	{
		return _streamMap.get(name);
	}

	private void OnInputAdded(String name)
     {
		 IDeviceIOStream stream = _streamMap.get(name);
		 stream.DataRead().AddHandler(_dataHandler);
     }
     
     private void OnInputRemoved(String name)
     {
		 IDeviceIOStream stream = _streamMap.get(name);
		 stream.DataRead().RemoveHandler(_dataHandler);
     }
     
     /**
      * Re-raises the stream's data with the router as sender, so subscribers see one source for
      * all inputs.
      */
     private void stream_DataRead(Object sender, DataEventArgs e) {
		 if(DataRead() != null)
		 {
			 ((IEventHandlerT) DataRead()).Invoke(this, e);
		 }
     }
     
     /// <summary>
     /// Opens all streams
     /// </summary>
     public void Open()
     {
		 for (IDeviceIOStream stream : _streamMap.values())
			 stream.Open();
     }

     /// <summary>
     /// Closes all streams
     /// </summary>
     public void Close()
     {
		 // Closed is raised only after every stream's Close has returned.
		 for (IDeviceIOStream stream : _streamMap.values())
			 stream.Close();

		 if(Closed() != null)
		 {
			 ((EventHandlerDelegate) Closed()).Invoke(this, EventArgs.Empty);
		 }
     }

     // Returns true if at least one stream is open
	public boolean getIsOpen() {
		// With no streams this returns false.
		for (IDeviceIOStream stream : _streamMap.values())
			if (stream.getIsOpen())
				return true;

		return false;
	}

	public boolean getIsDisposed() {
		return _isDisposed;
	}

	public String getName() {
		return "";
	}

	public IEventHandlerEvent Closed()
	{
		return _closed;
	}

	public IEventHandlerTEvent<DataEventArgs> DataRead()
	{
		return _dataRead;
	}

	public void Write(byte[] bytes, int startIndex, int length)
	{
		// Holding the lock keeps the output set fixed during the writes. A slow stream also delays
		// SetOutput and the other output changes.
		synchronized (_syncLock) {

			for (String name : _outputs)
				_streamMap.get(name).Write(bytes, startIndex, length);
		}
	}

	public void Dispose() {
		for (IDeviceIOStream stream : _streamMap.values())
			stream.Dispose();

		_isDisposed = true;
	}

    //endregion Public/Protected Methods
}
