package com.daldevex.fit.devices.network;

import com.daldevex.fit.devices.usb.UsbPortState;
import com.daldevex.fit.fcmobile.application.ExceptionHandler;
import com.daldevex.fit.fcmobile.application.IExceptionHandler;
import com.daldevex.fit.fcmobile.ui.FCMobileApp;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.smartclassfiber.WiFiNetworkDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Runnable that polls the network driver on a socket and hands each non-empty read to the
 * Listener. The state goes STOPPED to RUNNING when run starts, and back to STOPPED on close or
 * when the loop ends.
 */
public class NetworkSocketIOStream implements Runnable
{
    /**
     * Shared by every instance, so open and close on any stream never overlap with each other.
     */
    public static Object NETWORK_SOCKET_LOCK = new Object();

    protected final ILogger _Logger = FCMLog.getLogger(this);
    public interface Listener {
        void onNewData(ByteBuffer data);
        void onRunError(Exception e);
    }


    private IExceptionHandler _exceptionHandler;
    private NetworkDriver _networkDriver;
    protected Socket _connection;

    private UsbPortState _state = UsbPortState.STOPPED;
    private boolean _ignoreException;

    public NetworkSocketIOStream(NetworkDevice device, Socket connection, Listener listener) {

        // Installs the application handler as the default only when the current default is not
        // already an IExceptionHandler, so an existing one is kept.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        _exceptionHandler = ExceptionHandler.getInstance();
        if( !(currentHandler instanceof  IExceptionHandler) )
            Thread.setDefaultUncaughtExceptionHandler(_exceptionHandler);

        _device = device;
        _connection = connection;
        _listener = listener;
        _ignoreException = false;
    }

    protected NetworkDevice _device;
    protected Listener _listener;

    /**
     * Requests stop of the running stream to read data
     */
    public void stop()
    {
        close();
    }

    /**
     * Performs the actual closing of the port: marks it stopped and releases
     * the driver and the socket
     */
    private synchronized void close() {

        // Takes the instance monitor first, then the static lock. Moving out of RUNNING makes the
        // run loop leave at its next state check.
        synchronized (NETWORK_SOCKET_LOCK) {
            if (getState() == UsbPortState.RUNNING)
                setState(UsbPortState.STOPPING);

            try {

                // Reset state
                setState(UsbPortState.STOPPED);
                // The driver is disposed before the socket closes. If Dispose throws, the socket
                // close is skipped and the error is only logged.
                if (_networkDriver != null)
                    _networkDriver.Dispose();
                if (_connection != null)
                    _connection.close();

            } catch (Exception ex) {
                _Logger.Warn("Error closing Socket: " + ex.getMessage());
            }
        }
    }

    /**
     * Gets the current state of the network connection
     * @return the current state
     */
    synchronized protected UsbPortState getState()
    {
        return _state;
    }

    protected synchronized void setState( UsbPortState newValue )
    {
        _state = newValue;
    }
    /**
     * The error message received when the connection is aborted
     */
    private String ERROR_SOFTWARE_CAUSED_CONNECTION_ABORT = "Software caused connection abort";
    private String ERROR_TRY_AGAIN = "Try again";

    public void run()
    {
        // A run may start only from STOPPED, so a second concurrent run throws. open must have
        // been called first, since step reads through the driver.
        synchronized (this) {
            if (_state == UsbPortState.STOPPED)
                _state = UsbPortState.RUNNING;
            else
                throw new IllegalStateException("Already running.");
        }

        _Logger.Info("Running ..");

        try {

            //only continue if the state hasn't changed
            while (getState() == UsbPortState.RUNNING) {
                step();
            }

            _Logger.Info("Stopping State=" + getState());
        } catch (IOException ex) {
            // A "Try again" failure sets the flag so it is not reported, and the state is reset to
            // STOPPED here since the finally block then skips its reset.
            if (ERROR_TRY_AGAIN.equals(ex.getMessage())) {
                _Logger.Warn("'Try again' IOException in NetworkSocketIOStream");
                _ignoreException = true;
                setState(UsbPortState.STOPPED);
            } else
                reportException(ex);
        } catch (Exception e) {
            reportException(e);
        } finally {

            //If an exception was ignored, don't continue with next block
            if(!_ignoreException)
            {
                synchronized (this) {
                    _state = UsbPortState.STOPPED;

                    _Logger.Info("Stopped.");

                }
            }
            // The flag is cleared after every run, so one request covers one run only.
            _ignoreException = false;
        }
    }

    private void reportException(Exception exception){

        if(_ignoreException){
            return; //An exception was requested to be ignored.
        }

        // Logged only while Wi-Fi is on, but the listener is notified either way.
        if(FCMobileApp.getWifiManager().isWifiEnabled())
        {
            _Logger.Warn("Exception occurred during socket IO: " + exception.getMessage(), exception);
            exception.printStackTrace();
        }

        if( _listener != null){
            _listener.onRunError(exception);
        }
    }


    protected void step() throws IOException {
        ByteBuffer readbuff = _networkDriver.read(_connection);

        // Null or zero-capacity buffers are dropped. Capacity, not remaining, is tested.
        if ( _listener != null && readbuff != null && readbuff.capacity() > 0 )
        {
            _listener.onNewData(readbuff);
        }

        // Pauses 10 ms between reads. An interrupt is swallowed, so interrupting the thread does
        // not end the loop; stop does.
        try {
            //grab some time
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Nothing to do
        }
    }

    /**
     * Creates the network driver on the socket's streams
     */
    public void open() throws IOException
    {
        synchronized ( NETWORK_SOCKET_LOCK ) {
            if (_connection == null)
                throw new NetworkConnectionException("Could not acquire Network interface.");

            InputStream inputStream = _connection.getInputStream();
            OutputStream outputStream = _connection.getOutputStream();

            _networkDriver = new WiFiNetworkDriver(inputStream, outputStream);
        }
    }

    public int write( byte[] src, int timeoutMillis ) throws IOException {
        // Returns -1 without writing when the stream is not RUNNING.
        int writeLen = -1;

        if( getState() == UsbPortState.RUNNING ){
            writeLen = _networkDriver.write( src, timeoutMillis, _connection );
        }

        return writeLen;
    }

    /**
     * Is the port open?
     * @return true if the port is opened
     */
    public boolean getIsOpen()
    {
        return getState() == UsbPortState.RUNNING;
    }

    /**
     * Suppresses the report of the exception that ends the current run and skips its reset to
     * STOPPED.
     */
    public void ignoreNextException(){ _ignoreException = true; }
}
