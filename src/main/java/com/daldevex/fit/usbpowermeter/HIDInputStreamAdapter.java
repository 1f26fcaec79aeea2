/*
 * Turns raw HID input reports into device messages, joining multi-report replies into one buffer.
 * Adapt subscribes a locked handler to one input stream's DataRead event, and each report then
 * goes through ProcessInputStream, which switches on the report's first byte. Single-report types
 * are forwarded unchanged. Reading, stored-wavelength and calibration parts are copied into
 * _msgBytes, while _nextTypeCode records which part must come next. When the last part of a
 * sequence arrives in order, the whole buffer is raised once through DeviceMessageReceived, with
 * its first byte as the message type.
 */
package com.daldevex.fit.usbpowermeter;

import com.daldevex.fit.devices.DataEventArgs;
import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceInputStream;
import com.daldevex.fit.devices.IInputStreamAdapter;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;

public class HIDInputStreamAdapter implements IInputStreamAdapter {

	// Represents a multiple message that returns a single message through the DeviceMessageReceived event.
	private byte[] _msgBytes;
	/**
	 * Listeners added through DeviceMessageReceived are called once for each forwarded report or
	 * completed sequence.
	 */
	private EventHandlerTDelegate<DeviceMessageEventArgs> _deviceMessageReceived = new EventHandlerTDelegate<DeviceMessageEventArgs>();
	private final Object _lock = new Object();

    /**
     * First-byte codes of the two reports that make up one reading; the three stored-wavelength
     * codes below follow the same pattern.
     */
    private final byte ReadingPartA = 0x11;
    private final byte ReadingPartB = 0x12;

    private final byte StoredWavsA = 0x26;
    private final byte StoredWavsB = 0x27;
    private final byte StoredWavsC = 0x28;
	
    /**
     * Type code the next continuation part must carry to be accepted. Zero means no sequence is
     * open, so a stray continuation part is dropped.
     */
    private byte _nextTypeCode = (byte)0x0;
    private IDeviceInputStream _inStream;		


    /**
     * Every report runs through ProcessInputStream under _lock, so _msgBytes and _nextTypeCode are
     * changed by one report at a time. Listeners of DeviceMessageReceived are also called while
     * the lock is held.
     */
    private IEventHandlerT<DataEventArgs> _processInputStream = new IEventHandlerT<DataEventArgs>() {
        public void Invoke(Object sender, DataEventArgs e) {
            synchronized(_lock) {
                ProcessInputStream(sender, e);
            }
        }
    };
    
	public IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReceived() {
		return _deviceMessageReceived;
	}
	
    
    /// <summary>
    /// Creates a new input stream adapter
    /// </summary>
    public HIDInputStreamAdapter()
    {

    }    
    
    /**
     * Removes the handler from any earlier stream before attaching to the new one, so only one
     * source feeds the shared assembly state. A null stream throws before anything changes.
     */
    public void Adapt(IDeviceInputStream inStream)
    {
    	if (inStream == null) {
    		throw new NullPointerException("inStream");
    	}
    	if (_inStream != null) {
    		_inStream.DataRead().RemoveHandler(_processInputStream);               
    	}
    	_inStream = inStream;
    	_inStream.DataRead().AddHandler(_processInputStream);               
    }

    
    
    private void ProcessInputStream(Object sender, DataEventArgs e)
    {                
        byte[] msg = null;
        
        // Each report must hold at least one byte. The part cases copy up to index 7, so a part
        // report shorter than eight bytes makes arraycopy throw.
        byte[] input = e.getBytes();

        switch (input[0]) {
            case ReadingPartA:
                // A first part always starts a fresh buffer and discards any unfinished sequence.
                // The reading keeps bytes 0–7 of this report, so msg[0] stays ReadingPartA, and
                // bytes 0–7 of the second report at 8–15.
                _msgBytes = new byte[16];
	            System.arraycopy(input, 0, _msgBytes, 0, 8);
                _nextTypeCode = ReadingPartB;
                break;
                
            case ReadingPartB:
                // The second part is used only directly after a first part; otherwise it is
                // dropped. In both cases the state returns to zero.
                if (_nextTypeCode == ReadingPartB)
                {
                    System.arraycopy(input, 0, _msgBytes, 8, 8);
                    msg = _msgBytes;
                    _msgBytes = null;
                }
                _nextTypeCode = (byte)0x0;
                break;

            case StoredWavsA:
            	// Bytes 0–7 come from this report, with byte 0 forced to StoredWavsA. Bytes 1–7 of
            	// the B and C parts then go to offsets 8 and 15, giving 8 + 7 + 7 = 22 bytes.
            	_msgBytes = new byte[22];
                _msgBytes[0] = StoredWavsA;
                _msgBytes[1] = input[1];
                System.arraycopy(input, 2, _msgBytes, 2, 6);
                _nextTypeCode = StoredWavsB;
                break;
                
            case StoredWavsB:
                // An out-of-order B part resets the state to zero, so the C part that follows is
                // ignored as well.
                if (_nextTypeCode == StoredWavsB)
                {
                    System.arraycopy(input, 1, _msgBytes, 8, 7);
                    _nextTypeCode = StoredWavsC;
                }
                else 
                    _nextTypeCode = (byte)0x0;
                break;

            case StoredWavsC:
                if (_nextTypeCode == StoredWavsC)
                {
                    System.arraycopy(input, 1, _msgBytes, 15, 7);
                    msg = _msgBytes;
                    _msgBytes = null;
                }
                _nextTypeCode = (byte)0x0;
                break;

            case HIDMessageIDs.ResistorCalValuesPart1:
                // Nine calibration parts each contribute bytes 1–6 of their report, placed at 1,
                // 7, 13 … 49, so 1 + 9 × 6 = 55 bytes. Byte 0 is set to ResistorCalValuesPart1, so
                // the whole block is later decoded under that type.
                _msgBytes = new byte[55];
                _msgBytes[0] = HIDMessageIDs.ResistorCalValuesPart1;
                System.arraycopy(input, 1, _msgBytes, 1, 6);
                _nextTypeCode = HIDMessageIDs.ResistorCalValuesPart2;
                break;
                
            case HIDMessageIDs.ResistorCalValuesPart2:
                // Each later part is accepted only when it is the expected next one. A mismatch
                // sets the state to zero, and the rest of that sequence is ignored until a new
                // first part arrives.
                if (_nextTypeCode == HIDMessageIDs.ResistorCalValuesPart2)
                {
                    System.arraycopy(input, 1, _msgBytes, 7, 6);
                    _nextTypeCode = HIDMessageIDs.ResistorCalValuesPart3;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.ResistorCalValuesPart3:
                if (_nextTypeCode == HIDMessageIDs.ResistorCalValuesPart3)
                {
                    System.arraycopy(input, 1, _msgBytes, 13, 6);
                    _nextTypeCode = HIDMessageIDs.ResistorCalValuesPart4;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.ResistorCalValuesPart4:
                if (_nextTypeCode == HIDMessageIDs.ResistorCalValuesPart4)
                {
                    System.arraycopy(input, 1, _msgBytes, 19, 6);
                    _nextTypeCode = HIDMessageIDs.WavelengthCalValuesPart1;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.WavelengthCalValuesPart1:
                if (_nextTypeCode == HIDMessageIDs.WavelengthCalValuesPart1)
                {
                    System.arraycopy(input, 1, _msgBytes, 25, 6);
                    _nextTypeCode = HIDMessageIDs.WavelengthCalValuesPart2;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.WavelengthCalValuesPart2:
                if (_nextTypeCode == HIDMessageIDs.WavelengthCalValuesPart2)
                {
                    System.arraycopy(input, 1, _msgBytes, 31, 6);
                    _nextTypeCode = HIDMessageIDs.WavelengthCalValuesPart3;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.WavelengthCalValuesPart3:
                if (_nextTypeCode == HIDMessageIDs.WavelengthCalValuesPart3)
                {
                    System.arraycopy(input, 1, _msgBytes, 37, 6);
                    _nextTypeCode = HIDMessageIDs.WavelengthCalValuesPart4;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.WavelengthCalValuesPart4:
                if (_nextTypeCode == HIDMessageIDs.WavelengthCalValuesPart4)
                {
                    System.arraycopy(input, 1, _msgBytes, 43, 6);
                    // Part 0x98 is taken only while the state is 0x98, which this line sets.
                    _nextTypeCode = HIDMessageIDs.WavelengthCalValuesPart5;
                }
                else _nextTypeCode = (byte)0x0;
                break;
                
            case HIDMessageIDs.WavelengthCalValuesPart5:
                if (_nextTypeCode == HIDMessageIDs.WavelengthCalValuesPart5)
                {
                    System.arraycopy(input, 1, _msgBytes, 49, 6);
                    // The last calibration part forwards the full 55-byte buffer.
                    msg = _msgBytes;
                }
                _nextTypeCode = (byte)0x0;
                break;

            default:
                // Any other type is forwarded unchanged and leaves _nextTypeCode as it was, so an
                // unrelated report arriving between parts does not break an open sequence.
                msg = input;
                break;
        }

        if (msg != null) {
            // The first byte becomes the message type; for an assembled buffer, that is the first
            // part's code.
            DeviceMessage deviceMsg = new DeviceMessage(msg[0], msg);
            _deviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(deviceMsg));
        }

    }

}
