package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DeviceInterfaceDiscoveryBase;
import com.daldevex.fit.devices.DiscoveryEventArgs;
import com.daldevex.fit.dotnet.IDisposable;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;

/**
 * Provides discovery of Orca DevInterface objects upon serial device attachment.
 */
public class OrcaDevInterfaceDiscovery extends DeviceInterfaceDiscoveryBase<OrcaDevInterface>
{
	private final ILogger _Logger = FCMLog.getLogger(this);

    private SerialStreamDiscovery  _serialStreamDisco;

    /**
     * Creates and manages Orca interfaces without user intervention.
     */
    public OrcaDevInterfaceDiscovery()
    {
        //Listen for new devices arriving
        _Logger.Debug( "Creating OrcaDevInterfaceDiscovery..." );

        // Only serial streams whose hardware IDs are in OrcaHandsetDevHost.HARDWARE_IDS are
        // reported.
        _serialStreamDisco = new SerialStreamDiscovery( OrcaHandsetDevHost.HARDWARE_IDS );

        // Streams already attached before the handlers are registered are added here. If one of
        // them also fires ItemArrived, the name check in AddDeviceImpl stops it from being added
        // twice.
        for( SerialStream ss : _serialStreamDisco.GetAvailableItems() )
            AddDeviceImpl( ss );

        _serialStreamDisco.ItemArrived().AddHandler( new IEventHandlerT<DiscoveryEventArgs<SerialStream>>()
        {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<SerialStream> e) 
			{
				AddDeviceImpl( e.getItem() );
			}

        } );

        _serialStreamDisco.ItemRemoved().AddHandler( new IEventHandlerT<DiscoveryEventArgs<SerialStream>>()
        {
			@Override
			public void Invoke(Object sender, DiscoveryEventArgs<SerialStream> e) 
			{
				RemoveDeviceImpl( e.getItem() );
			}
        	
        } );
    }

    /// <summary>
    /// Creates a new Orca device interface for the serial stream unless one already exists for it. 
    /// </summary>
    /// <param name="ss">The serial stream which has arrived.</param>
    private void AddDeviceImpl( SerialStream ss )
    {
        //If this device was already handled, don't do anything
        if( !super.getItems().containsKey( ss.getName() ) )
        {
            _Logger.Debug( "Creating new OrcaDevInterface on COM port \"{0}\"", ss.getName() );

            // Items are looked up by stream name, so a second stream with an existing name is
            // ignored.
            SCFSerialStream scfSerialStream = new SCFSerialStream( ss.getName(), ss.getHardwareID(), this );

            //Create a new orca device interface and register it
            OrcaDevInterface devInt = new OrcaDevInterface( scfSerialStream );
            super.AddDevice( devInt );
        }
    }

    /// <summary>
    /// Searches for a previously added orca device interface and removes it when
    /// the device is no longer available. 
    /// </summary>
    /// <param name="ss">The serial stream which has been removed.</param>
    private void RemoveDeviceImpl( SerialStream ss )
    {
        //If this device was already handled, remove the old device...
        if ( super.getItems().containsKey( ss.getName() ) )
        {
            OrcaDevInterface devInt = super.getItems().get( ss.getName() );
            // The interface is disposed before it is removed from the collection, so it is
            // released even though it stays registered until RemoveDevice runs.
            devInt.Dispose();

            _Logger.Debug( "Removing OrcaDevInterface on COM port \"{0}\"", ss.getName() );

            super.RemoveDevice( devInt );
        }
    }

    @Override
    public void Dispose() 
    {
        //Dispose() on all existing items
        for( String key : super.getItems().keySet() )
        {
            // Items that do not implement IDisposable are skipped and only dropped by the clear
            // below.
            if( super.getItems().get( key ) instanceof IDisposable )
                ((IDisposable)super.getItems().get( key )).Dispose();
        }

        // The map is cleared directly, without calling RemoveDevice for each item.
        super.getItems().clear();

        // Stream discovery is disposed last, after all device interfaces are released.
        _serialStreamDisco.Dispose();
    }
}
