/*
 * Reassembles framed device messages from a byte stream that arrives in chunks of any size, and
 * raises one DeviceMessageReceived event for each complete frame that passes validation. Adapt
 * subscribes the parser to an input stream's DataRead event, whose chunks flow into
 * ProcessInputStream. There a state machine reads one byte per step; its position (_State) and the
 * partial frame (_Msg) carry over between calls, so a frame may span many chunks. Once the trailer
 * repeats the header's sequence digits and type byte, _DispatchMsg routes the frame by type to a
 * handler that wraps the payload in a DeviceMessage. Any unexpected byte sends the machine back to
 * searching for a start marker.
 */
package com.daldevex.fit.smartclassfiber;

import com.daldevex.fit.devices.DataEventArgs;
import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.DeviceMessageEventArgs;
import com.daldevex.fit.devices.IDeviceInputStream;
import com.daldevex.fit.devices.IInputStreamAdapter;
import com.daldevex.fit.dotnet.EventHandlerTDelegate;
import com.daldevex.fit.dotnet.IEventHandlerT;
import com.daldevex.fit.dotnet.IEventHandlerTEvent;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;

public class SmartFiberMessageParser implements IInputStreamAdapter {
    private static final ILogger Logger = FCMLog.getLogger("CDF:SmartFiberMessageParser");
    private final int _StartOfMsg = 0x2D2D5C5C;
    private final int _EndOfMsg = 0x2F2F2D2D;
    /**
     * Type bytes as ASCII characters; parsing and dispatch compare against the numeric codes
     * instead: 'V' is 86, 'S' 83, 'F' 70, 'T' 84, 'L' 76, 'I' 73, 'N' 78, 'P' 80.
     */
    private static final byte typeVideoFrame = 'V';
    private static final byte typeStillImage = 'S';
    private static final byte typeFeatureMap = 'F';
    private static final byte typeTextMessage = 'T';
    private static final byte typeFileMessage = 'L';
    private static final byte typeInspectionReport = 'I';
    private static final byte typeNotification = 'N';
    private static final byte typePowerMeterData = 'P';
    /**
     * Position in the frame grammar; starts at msgStart1 and persists between ProcessInputStream
     * calls, which is what lets a frame be split across chunks.
     */
    private State _State = State.msgStart1;
    private IDeviceInputStream _inStream;

    /**
     * Frame under construction; non-null from msgSeqID1A through msgTypeB, and set back to null by
     * both reset methods.
     */
    private SmartFiberMessageParser.MessageFrame _Msg = null;
    /**
     * Decimal value of the sequence digits of the last frame whose trailer matched, computed just
     * before dispatch; 255 until then.
     */
    private int _LastMsgID = 255;
    private int _LastStartedMsgID = 255;
    private EventHandlerTDelegate<DeviceMessageEventArgs> _DeviceMessageReceived = new EventHandlerTDelegate<>();

    /**
     * Forwards each DataRead chunk to ProcessInputStream; Adapt keeps this one instance so it can
     * later remove it from the stream it was added to.
     */
    private IEventHandlerT<DataEventArgs> _inStreamHandler = new IEventHandlerT<DataEventArgs>() {
        @Override
        public void Invoke(Object sender, DataEventArgs e) {
            SmartFiberMessageParser.this.ProcessInputStream(e.getBytes());
        }
    };

    private byte[] _stillImageMsg = null;


    /**
     * Returns to searching for a start marker and logs the state and frame fields only when a
     * frame was in progress. ProcessInputStream calls this without advancing its index, so the
     * byte that caused the reset is examined again in msgStart1.
     */
    public void Reset() {
        if (_Msg != null) {
            Logger.Error("RESET @ STATE " + _State);
            Logger.Error("\tSequenceID: " + _Msg.SequenceID);
            Logger.Error("\tType: " + (int) _Msg.Type);
            Logger.Error("\tLength: " + _Msg.Length);
            Logger.Error("\tBytes Received: " + _Msg.BytesReceived);
        }

        this._State = SmartFiberMessageParser.State.msgStart1;
        this._Msg = null;
    }

    /**
     * Same restart as Reset but without logging; used at msgTypeB, where the frame is finished
     * whether or not it was dispatched.
     */
    public void ResetOnDispatch() {
        this._State = SmartFiberMessageParser.State.msgStart1;
        this._Msg = null;
    }

    /**
     * Subscribers register here; the handlers reached from _DispatchMsg invoke it once for each
     * accepted frame.
     */
    public IEventHandlerTEvent<DeviceMessageEventArgs> DeviceMessageReceived() {
        return this._DeviceMessageReceived;
    }

    /**
     * A payload shorter than 16 bytes is dropped with no event; the same minimum applies to still
     * images, still image packets and feature maps, but not to the other types.
     */
    private void _VideoFrame(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Length >= 16 && msg.Type == 86) {
            if (this._DeviceMessageReceived != null) {
                DeviceMessage devMsg = new DeviceMessage((byte)86, msg.Data);
                this._DeviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(devMsg));
            }
        }

    }

    private void _StillImage(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Length >= 16 && msg.Type == 83) {
            if (this._DeviceMessageReceived != null) {
                DeviceMessage devMsg = new DeviceMessage((byte)83, msg.Data);
                this._DeviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(devMsg));
            }
        }

    }

    /**
     * Covers type bytes 97 through 116 ('a' to 't'), twenty values. The type is passed through
     * unchanged so subscribers can tell the packets apart.
     */
    private void _StillImagePacket(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Length >= 16 && msg.Type >= 97 && msg.Type <= 116) {
            if (this._DeviceMessageReceived != null) {
                DeviceMessage devMsg = new DeviceMessage(msg.Type, msg.Data);
                this._DeviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(devMsg));
            }
        }

    }

    private void _FeatureMap(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Length >= 16 && msg.Type == 70) {
            if (this._DeviceMessageReceived != null) {
                DeviceMessage devMsg = new DeviceMessage((byte)70, msg.Data);
                this._DeviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(devMsg));
            }
        }

    }

    /**
     * No length minimum here, so even an empty payload produces an event.
     */
    private void _InspectionReport(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Type == 73) {
            if (this._DeviceMessageReceived != null) {
                DeviceMessage devMsg = new DeviceMessage((byte)73, msg.Data);
                this._DeviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(devMsg));
            }
        }

    }

    /**
     * The sender passed is the type byte, boxed as a Byte, not the parser; the file and power
     * meter handlers do the same.
     */
    private void _TextMessage(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Type == 84) {
            DeviceMessage devMsg = new DeviceMessage((byte)84, msg.Data);
            this._DeviceMessageReceived.Invoke((byte)84, new DeviceMessageEventArgs(devMsg));
        }
    }

    private void _FileMessage(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Type == 76) {
            DeviceMessage devMsg = new DeviceMessage((byte)76, msg.Data);
            this._DeviceMessageReceived.Invoke((byte)76, new DeviceMessageEventArgs(devMsg));
        }
    }

    private void _PowerMeterData(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Type == 80) {
            if (this._DeviceMessageReceived != null) {
                DeviceMessage devMsg = new DeviceMessage((byte)80, msg.Data);
                this._DeviceMessageReceived.Invoke((byte)80, new DeviceMessageEventArgs(devMsg));
            }
        }

    }

    private void _Notification(SmartFiberMessageParser.MessageFrame msg) {
        if (msg.Type == 78 && this._DeviceMessageReceived != null) {
            DeviceMessage devMsg = new DeviceMessage((byte)78, msg.Data);
            this._DeviceMessageReceived.Invoke(this, new DeviceMessageEventArgs(devMsg));
        }

    }

    /**
     * Each type that msgTypeA accepts has exactly one branch here, so every frame that reaches
     * dispatch is routed to a handler.
     */
    private void _DispatchMsg() {
        if (this._Msg.Type == 86) {
            this._VideoFrame(this._Msg);
        } else if (this._Msg.Type == 83) {
            this._StillImage(this._Msg);
        } else if (this._Msg.Type == 70) {
            this._FeatureMap(this._Msg);
        } else if (this._Msg.Type == 73) {
            this._InspectionReport(this._Msg);
        } else if (this._Msg.Type == 78) {
            this._Notification(this._Msg);
        } else if (this._Msg.Type == 80) {
            this._PowerMeterData(this._Msg);
        } else if (this._Msg.Type == 84) {
            this._TextMessage(this._Msg);
        } else if (this._Msg.Type == 76) {
            this._FileMessage(this._Msg);
        } else if (this._Msg.Type >= 97 && this._Msg.Type <= 116) {
            this._StillImagePacket(this._Msg);
        }

    }

    /**
     * A null stream throws before the current subscription is touched, so the parser stays
     * attached to its previous stream.
     */
    public void Adapt(IDeviceInputStream inStream) {
        if (inStream == null) {
            throw new NullPointerException("inStream");
        } else {
            if (this._inStream != null) {
                // Detaches from the previous stream first so that chunks arrive from only one
                // stream.
                this._inStream.DataRead().RemoveHandler(this._inStreamHandler);
            }

            this._inStream = inStream;
            this._inStream.DataRead().AddHandler(this._inStreamHandler);
            Logger.Debug("Adapting SmartFiberParser: " + this.hashCode());
        }
    }

    // Frame layout: "\\--", 3 ASCII digit sequence ID, type, 32-bit little-endian length,
    // payload, "--//", the same sequence ID and type again.
    public void ProcessInputStream(byte[] inData) {
        // The index advances only when a byte is consumed. For bytes 92, 7, 92, 92, 45, 45:
        // msgStart1 takes the 92, msgStart2 sees 7 and resets, msgStart1 re-reads and skips the 7,
        // and the next four bytes then match the header.
        int index = 0;

        while(index < inData.length) {
            int ai;
            if (this._State == SmartFiberMessageParser.State.msgStart1) {
                ai = index + 1;
                // In this state any byte other than 92 is consumed and skipped, which is how
                // leading noise is discarded.
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c == 92) {
                    this._State = SmartFiberMessageParser.State.msgStart2;
                }

                index = ai;
            } else if (this._State == SmartFiberMessageParser.State.msgStart2) {
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c == 92) {
                    ++index;
                    this._State = SmartFiberMessageParser.State.msgStart3;
                } else {
                    this.Reset();
                }
            } else if (this._State == SmartFiberMessageParser.State.msgStart3) {
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c == 45) {
                    ++index;
                    this._State = SmartFiberMessageParser.State.msgStart4;
                } else {
                    this.Reset();
                }
            } else if (this._State == SmartFiberMessageParser.State.msgStart4) {
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c == 45) {
                    ++index;
                    // A new frame is created for each header, so Length and BytesReceived start at
                    // zero.
                    this._Msg = new MessageFrame();
                    this._State = SmartFiberMessageParser.State.msgSeqID1A;
                } else {
                    this.Reset();
                }
            } else if (this._State == SmartFiberMessageParser.State.msgSeqID1A) {
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c >= 48 && c <= 57) {
                    ++index;
                    // The three ASCII digits are packed one per byte, first digit in the low byte;
                    // "042" becomes 0x30 | 0x34 << 8 | 0x32 << 16.
                    this._Msg.SequenceID = c;
                    this._State = SmartFiberMessageParser.State.msgSeqID2A;
                } else {
                    this.Reset();
                }
            } else if (this._State == SmartFiberMessageParser.State.msgSeqID2A) {
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c >= 48 && c <= 57) {
                    ++index;
                    this._Msg.SequenceID |= c << 8;
                    this._State = SmartFiberMessageParser.State.msgSeqID3A;
                } else {
                    this.Reset();
                }
            } else if (this._State == SmartFiberMessageParser.State.msgSeqID3A) {
                short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                if (c >= 48 && c <= 57) {
                    ++index;
                    this._Msg.SequenceID |= c << 16;
                    this._State = SmartFiberMessageParser.State.msgTypeA;
                    // The first digit counts as hundreds: for "042", c is '2', the middle byte is
                    // '4' and the low byte is '0', giving 2 + 40 + 0 = 42.
                    int msgID = c - 48 + ((this._Msg.SequenceID >> 8 & 255) - 48) * 10 + ((this._Msg.SequenceID & 255) - 48) * 100;
                    if (msgID == 0 && this._LastMsgID != 255 || msgID == this._LastMsgID + 1) {
                    }

                    this._LastStartedMsgID = msgID;
                } else {
                    this.Reset();
                }
            } else if (this._State == SmartFiberMessageParser.State.msgTypeA) {
                // The raw signed byte is used, so values above 127 read as negative and fail the
                // check. The accepted set matches the branches of _DispatchMsg.
                byte c = inData[index];
                if ((c < 97 || c > 116) && c != 86 && c != 83 && c != 70 && c != 78 && c != 73 && c != 84 && c != 80 && c != 76) {
                    this.Reset();
                } else {
                    ++index;
                    this._Msg.Type = c;
                    this._State = SmartFiberMessageParser.State.msgLen1;
                }
            } else if (this._State == SmartFiberMessageParser.State.msgLen1) {
                // The length is read little-endian over four states; the bytes 0x10, 0x02, 0x00,
                // 0x00 give 0x0210, which is 528.
                this._Msg.Length = 0;
                SmartFiberMessageParser.MessageFrame frame = this._Msg;
                frame.Length |= OPMMessageUtils.ConvertToUnsigned(inData[index]);
                ai = index + 1;
                this._State = SmartFiberMessageParser.State.msgLen2;
                index = ai;
            } else if (this._State == SmartFiberMessageParser.State.msgLen2) {
                SmartFiberMessageParser.MessageFrame frame = this._Msg;
                frame.Length |= OPMMessageUtils.ConvertToUnsigned(inData[index]) << 8;
                ai = index + 1;
                this._State = SmartFiberMessageParser.State.msgLen3;
                index = ai;
            } else if (this._State == SmartFiberMessageParser.State.msgLen3) {
                SmartFiberMessageParser.MessageFrame frame = this._Msg;
                frame.Length |= OPMMessageUtils.ConvertToUnsigned(inData[index]) << 16;
                ai = index + 1;
                this._State = SmartFiberMessageParser.State.msgLen4;
                index = ai;
            } else {
                int copyLength;
                if (this._State == SmartFiberMessageParser.State.msgLen4) {
                    SmartFiberMessageParser.MessageFrame frame = this._Msg;
                    frame.Length |= OPMMessageUtils.ConvertToUnsigned(inData[index]) << 24;
                    ai = index + 1;
                    // A fourth byte with bit 7 set makes Length negative and rejects the frame. A
                    // zero length is allowed: Data is empty and msgReceiving moves to msgEnd1
                    // without consuming a byte.
                    if (this._Msg.Length < 0) {
                        this.Reset();
                    } else {
                        this._Msg.Data = new byte[this._Msg.Length];
                        this._State = SmartFiberMessageParser.State.msgReceiving;
                    }
                    index = ai;
                } else if (this._State == SmartFiberMessageParser.State.msgReceiving) {
                    // Copies as much of the payload as this chunk holds. For Length 100,
                    // BytesReceived 60 and 70 bytes left, 40 are copied and the other 30 go on to
                    // trailer parsing in the same loop.
                    copyLength = inData.length - index;
                    int remaining = this._Msg.Length - this._Msg.BytesReceived;
                    copyLength = Math.min(copyLength, remaining);
                    System.arraycopy(inData, index, this._Msg.Data, this._Msg.BytesReceived, copyLength);
                    SmartFiberMessageParser.MessageFrame frame = this._Msg;
                    frame.BytesReceived += copyLength;
                    index += copyLength;
                    if (this._Msg.BytesReceived == this._Msg.Length) {
                        this._State = SmartFiberMessageParser.State.msgEnd1;
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgEnd1) {
                    // The trailer marker is 45, 45, 47, 47 ("--//"), checked one byte per state
                    // like the header.
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (c == 45) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgEnd2;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgEnd2) {
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (c == 45) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgEnd3;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgEnd3) {
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (c == 47) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgEnd4;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgEnd4) {
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (c == 47) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgSeqID1B;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgSeqID1B) {
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    // The trailer digits must equal the stored ones in the same order: low byte
                    // first, then the middle byte, then the high byte.
                    if (c == (this._Msg.SequenceID & 255)) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgSeqID2B;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgSeqID2B) {
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (c == (this._Msg.SequenceID >> 8 & 255)) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgSeqID3B;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgSeqID3B) {
                    short c = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (c == (this._Msg.SequenceID >> 16 & 255)) {
                        ++index;
                        this._State = SmartFiberMessageParser.State.msgTypeB;
                    } else {
                        this.Reset();
                    }
                } else if (this._State == SmartFiberMessageParser.State.msgTypeB) {
                    // copyLength is reused here to hold the type byte. Comparing it with the
                    // signed Type works because msgTypeA stored only values from 70 to 116.
                    copyLength = OPMMessageUtils.ConvertToUnsigned(inData[index]);
                    if (copyLength == this._Msg.Type) {
                        ++index;
                        // Same digit-to-decimal formula as the header check, so "042" again gives
                        // 42.
                        this._LastMsgID = (this._Msg.SequenceID >> 16 & 255) - 48;
                        this._LastMsgID += ((this._Msg.SequenceID >> 8 & 255) - 48) * 10;
                        this._LastMsgID += ((this._Msg.SequenceID & 255) - 48) * 100;
                        this._DispatchMsg();
                    }

                    // Runs whether or not the type matched. On a mismatch the byte is not consumed
                    // and is re-read in msgStart1 as a possible start byte.
                    this.ResetOnDispatch();
                }
            }
        }

    }

    /**
     * States are declared in wire order. Names ending in A read the header copies of the sequence
     * ID and type; names ending in B check the trailer copies.
     */
    private static enum State {
        msgStart1,
        msgStart2,
        msgStart3,
        msgStart4,
        msgSeqID1A,
        msgSeqID2A,
        msgSeqID3A,
        msgTypeA,
        msgLen1,
        msgLen2,
        msgLen3,
        msgLen4,
        msgReceiving,
        msgEnd1,
        msgEnd2,
        msgEnd3,
        msgEnd4,
        msgSeqID1B,
        msgSeqID2B,
        msgSeqID3B,
        msgTypeB;

        private State() {
        }
    }

    /**
     * Holds one frame's parsed fields. Type defaults to 78 but is always overwritten in msgTypeA
     * before dispatch; Data is allocated at exactly Length bytes in msgLen4, and BytesReceived
     * counts how many of them are filled.
     */
    private class MessageFrame {
        public int SequenceID = 0;
        public byte Type = 78;
        public int Length = 0;
        public byte[] Data;
        public int BytesReceived = 0;

        public MessageFrame() {
        }
    }
}
