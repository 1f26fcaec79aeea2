/*
 * Device interface over a serial stream that, after the base constructor runs, registers a single
 * OrcaMessageProcessor with the inherited converter. That processor handles notifications and
 * interface messages, and it serves message categories 'P', 'L' and 'T'.
 */
package com.daldevex.fit.smartclassfiber;

public class OrcaDevInterface extends SCFDeviceInterfaceBase
{
	public OrcaDevInterface(SCFSerialStream comPort)
	{
		super( comPort );

		OrcaMessageProcessor procIfProc = new OrcaMessageProcessor();
        _smartFiberMsgConverter.addNotificationProcessor( procIfProc );
        _smartFiberMsgConverter.addInterfaceMessageProcessor( procIfProc );
        _smartFiberMsgConverter.setProcessorForCategory( (byte)'P', procIfProc );
        _smartFiberMsgConverter.setProcessorForCategory( (byte)'L', procIfProc );
        _smartFiberMsgConverter.setProcessorForCategory( (byte)'T', procIfProc );
	}


}
