/*
 * Converts traffic in both directions between a device's byte-coded messages and the app's
 * InterfaceMessage objects. Inbound, Convert(DeviceMessage) dispatches on the type code byte:
 * lowercase codes are pieces of one still image gathered in the shared _stillImageMsg buffer, 'I',
 * 'F', 'S' and 'V' carry reports or images parsed by CreateVideoFrame, and 'N' carries text
 * notifications split into tokens for pluggable processors. Outbound, Convert(InterfaceMessage)
 * maps a message type to a command name and then to a command string via SmartFiberMessageTypes
 * and SmartFiberCommands, and frames it with carriage returns. Received reports and images are
 * also appended to the static import collections of DolphinMessageProcessor and
 * OrcaMessageProcessor whenever those are non-null.
 */
package com.daldevex.fit.smartclassfiber;

import android.util.SparseArray;

import com.daldevex.fit.devices.CompositeDeviceMessage;
import com.daldevex.fit.devices.DeviceMessage;
import com.daldevex.fit.devices.IMessageConverter;
import com.daldevex.fit.devices.InterfaceMessage;
import com.daldevex.fit.devices.MessageType;
import com.daldevex.fit.dotnet.Version;
import com.daldevex.fit.dotnetcommons.Utils;
import com.daldevex.fit.java.lang.StringUtils;
import com.daldevex.fit.logging.FCMLog;
import com.daldevex.fit.logging.ILogger;
import com.daldevex.fit.usbpowermeter.OPMMessageUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartFiberMessageConverter implements IMessageConverter
{
	/**
	 * Default outbound processor that builds the command string for the built-in message types;
	 * any other processor added to the converter may be consulted before or after it.
	 */
	public class BaseInterfaceMessageProcessor implements IProcessInterfaceMessage
	{
		/**
		 * Looks up the command name for the message type, then the command text for that name, and
		 * returns null whenever either lookup fails or the type and data do not form a known
		 * combination.
		 */
		@Override
		public String processInterfaceMessage(InterfaceMessage interfaceMessage)
		{
			String retVal = null;

			String name = SmartFiberMessageTypes.getNamesMap().get(interfaceMessage.getMessageType());
			if (name != null)
			{
				retVal = SmartFiberCommands.getDeviceCommandMap().get(name);
				if (retVal != null)
				{
					Object messageType = interfaceMessage.getMessageType();
					if (interfaceMessage.getData() == null)
					{
						// For these types a message without data is sent as the bare command, so
						// the empty statement leaves retVal unchanged; every other type without
						// data gives null.
						if (messageType == SmartFiberMessageTypes.Unlock || messageType == SmartFiberMessageTypes.UnlockState || messageType == SmartFiberMessageTypes.SerialNumber || messageType == SmartFiberMessageTypes.Model || messageType == SmartFiberMessageTypes.HardwareAssembly || messageType == SmartFiberMessageTypes.HardwareVersion || messageType == SmartFiberMessageTypes.FirmwareVersion || messageType == SmartFiberMessageTypes.Calibrations || messageType == SmartFiberMessageTypes.EchoLoadCalibrationsComplete || messageType == SmartFiberMessageTypes.FlashFirmware || messageType == SmartFiberMessageTypes.Label || messageType == SmartFiberMessageTypes.Magnification || messageType == SmartFiberMessageTypes.OverlayMode || messageType == SmartFiberMessageTypes.FCMobileEnabled || messageType == SmartFiberMessageTypes.PassFailEnabled || messageType == SmartFiberMessageTypes.DigitalVideoEnabled || messageType == SmartFiberMessageTypes.Video || messageType == SmartFiberMessageTypes.Idle || messageType == SmartFiberMessageTypes.AdHocCommand)
							;

						else
						{
							retVal = null;
						}
					}
					else
					{
						// The data is appended after one space using toString, e.g. Echo with data
						// "hello" becomes "<cmd> hello".
						if (messageType == SmartFiberMessageTypes.UnlockResponse || messageType == SmartFiberMessageTypes.Echo)
						{
							retVal = retVal + " " + interfaceMessage.getData().toString();
						}
						else
						{
							if (messageType == SmartFiberMessageTypes.UploadRequest)
							{
								// Data that is not an UploadRequestInfo leaves the bare command
								// unchanged, without size and offset.
								UploadRequestInfo info = Utils.as(interfaceMessage.getData(), UploadRequestInfo.class);
								if (info != null)
								{
									retVal = retVal + " " + info.getSize() + " " + info.getOffset();
								}
							}
							else
							{
								if (messageType == SmartFiberMessageTypes.UploadPayload)
								{
									// This literal is a marker: Convert(InterfaceMessage) compares
									// against it and sends the raw byte[] data instead of a text
									// command.
									retVal = new String("UploadPayload");
								}
								else
								{
									if (messageType == SmartFiberMessageTypes.MinCentrationUM)
									{
										Double dValue = (Double) interfaceMessage.getData();
										// A negative value is sent as "N/A"; e.g. 2.5 gives "<cmd>
										// 2.5" and -1.0 gives "<cmd> N/A". Data that is not a
										// Double throws ClassCastException here.
										String dStr = dValue >= 0 ? dValue.toString() : "N/A";
										retVal = retVal + " " + dStr;
									}
									else
									{
										if (messageType == SmartFiberMessageTypes.OverlayMode)
										{
											// Any data other than Rings or RingsAndTable,
											// including a non-OverlayMode object, is sent as NONE.
											String mode = "NONE";
											if (interfaceMessage.getData() instanceof OverlayMode)
											{
												OverlayMode overlayMode = (OverlayMode) interfaceMessage.getData();
												if (overlayMode == OverlayMode.Rings)
													mode = "RINGS";
												else if (overlayMode == OverlayMode.RingsAndTable)
													mode = "RINGS+TABLE";

											}
											retVal = retVal + " " + mode;

										}
										else
										{

											// Any other type that carries data is not convertible
											// by this processor.
											retVal = null;
										}
									}
								}
							}
						}
					}
				}
				else
				{
					retVal = null;
				}

			}

			return retVal;
		}
	}

	/**
	 * Default notification parser; it expects tokens in the form "KEY = value ..." and otherwise
	 * looks for the device's unrecognized-command reply.
	 */
	public class BaseNotificationProcessor implements IProcessNotification
	{

		/**
		 * The arguments come from splitting the response on whitespace with a limit of 7, so
		 * arguments[0] is a single token and arguments[6], if present, holds the rest of the line.
		 */
		@Override
		public InterfaceMessage processNotification(String[] arguments, String originalResponse)
		{
			InterfaceMessage retVal = null;
			// A notification needs at least a key, "=" and one value; anything else falls through
			// to the unrecognized-command check.
			if (arguments.length >= 3 && arguments[1].equals("="))
			{
				if (arguments[0].equalsIgnoreCase("CHG"))
				{
					// Challenge code is a hex string - hex prefix might be present
					int code = Integer.parseInt(arguments[2].substring(0, 2).equals("0x") ? arguments[2].substring(2) : arguments[2], 16);
					// E.g. "CHG = 0x1F" and "CHG = 1F" both give 31.
					retVal = new InterfaceMessage(SmartFiberMessageTypes.UnlockChallenge, code);
				}
				else if (arguments[0].equalsIgnoreCase("RSP"))
				{
					// Only the integer 1 means success; a non-numeric value throws
					// NumberFormatException.
					retVal = new InterfaceMessage(SmartFiberMessageTypes.UnlockResponse, Integer.parseInt(arguments[2]) == 1 ? true : false);
				}
				else if (arguments[0].equalsIgnoreCase("ULK"))
				{
					// Any value other than UNLOCKED (any case) reports locked.
					retVal = new InterfaceMessage(SmartFiberMessageTypes.UnlockState, arguments[2].equalsIgnoreCase("UNLOCKED") ? true : false);
				}
				else if (arguments[0].equalsIgnoreCase("SNO"))
				{
					retVal = new InterfaceMessage(SmartFiberMessageTypes.SerialNumber, arguments[2]);
				}
				else if (arguments[0].equalsIgnoreCase("LABEL"))
				{
					retVal = new InterfaceMessage(SmartFiberMessageTypes.Label, arguments[2]);
				}
				else if (arguments[0].equalsIgnoreCase("OPMCAL EXP_DATE"))
				{
					retVal = new InterfaceMessage(SmartFiberMessageTypes.OpmCalExpDate, arguments[2]);
				}
				else if (arguments[0].equalsIgnoreCase("HW_ASM"))
				{
					retVal = new InterfaceMessage(SmartFiberMessageTypes.HardwareAssembly, arguments[2]);
				}
				else if (arguments[0].equalsIgnoreCase("HW_VER"))
				{
					retVal = new InterfaceMessage(SmartFiberMessageTypes.HardwareVersion, arguments[2]);
				}
				else if (arguments[0].equalsIgnoreCase("VER"))
				{
					// Exclamation marks are stripped before the text is parsed as a Version.
					Version version = new Version(arguments[2].replace("!", ""));
					retVal = new InterfaceMessage(SmartFiberMessageTypes.FirmwareVersion, version);
				}
				else if (arguments[0].equalsIgnoreCase("MOD"))
				{
					// The model may contain spaces, so it is taken from the original response
					// split into at most three parts; e.g. "MOD = Scope X2" gives "Scope X2"
					// instead of just "Scope".
					String[] mod = originalResponse.split("\\s+", 3);
					retVal = new InterfaceMessage(SmartFiberMessageTypes.Model, mod.length == 3 ? mod[2] : arguments[2]);
				}
				else if (arguments[0].equalsIgnoreCase("FBI"))
				{
					UploadInfo info = new UploadInfo();
					info.setFlashStatus(Integer.parseInt(arguments[2]));
					retVal = new InterfaceMessage(SmartFiberMessageTypes.FlashFirmware, info);
				}
				else if (arguments[0].equalsIgnoreCase("UPL"))
				{
					// UPL with six or more tokens reports a payload; shorter forms are upload
					// requests carrying only the status.
					UploadInfo info = new UploadInfo();
					info.setUploadStatus(Integer.parseInt(arguments[2]));
					if (arguments.length >= 6)
					{
						if (arguments[3].equals(":")) // Upload size information, create payload object
						{
							// E.g. "UPL = 1 : 2048 0x1A2B" gives status 1, size 2048 and checksum
							// 6699; when the sixth token is "bytes" there is no checksum and -1 is
							// stored.
							info.setUploadSize(Integer.parseInt(arguments[4]));
							if (arguments[5].equalsIgnoreCase("bytes"))
								info.setUploadChecksum(-1);
							else
							{
								// Checksum is a hex string - hex prefix might be present
								info.setUploadChecksum(Integer.parseInt(arguments[5].startsWith("0x") ? arguments[5].substring(2) : arguments[5], 16));
							}
						}
						// Without ":" as the fourth token the payload info carries only the
						// status.
						retVal = new InterfaceMessage(SmartFiberMessageTypes.UploadPayload, info);
					}
					else
					// Upload request
					{
						retVal = new InterfaceMessage(SmartFiberMessageTypes.UploadRequest, info);
					}
				}
			}
			else
			{
				// The pattern matches text between a pair of double question marks; because (.+)
				// is greedy, with two such pairs on one line the group spans from the first pair
				// to the last.
				Matcher rxMatcher = _UnrecognizedCmdRespRegex.matcher(originalResponse);
				// There was a response, but it was an unrecognized command.
				if (rxMatcher.find())
				{
					// Get which command it was and search for the equivalent
					// key in the commands names
					String command = rxMatcher.group(1).trim();
					String commandName = null;
					MessageType messageType = null;

					Map<String, String> sfc = SmartFiberCommands.getDeviceCommandMap();
					// Reverse lookup: finds the command name whose command text equals the echoed
					// command, ignoring case; the first match in map iteration order wins.
					for (String key : sfc.keySet())
					{
						if (command.equalsIgnoreCase(sfc.get(key)))
						{
							commandName = key;
							break;
						}
					}
					if (commandName == null)
						retVal = null;
					else
					{
						// We found the actual command code, now match the key to
						// the key in message types
						Map<MessageType, String> mt = SmartFiberMessageTypes.getNamesMap();
						// Second reverse lookup from command name to message type; the result is
						// an InterfaceMessage of that type with null data, telling listeners which
						// request the device rejected.
						for (MessageType key : mt.keySet())
						{
							if (commandName.equalsIgnoreCase(mt.get(key)))
							{
								messageType = key;
								break;
							}
						}
						if (messageType == null)
							retVal = null;
						else
							retVal = new InterfaceMessage(messageType, null);
					}
				}
			}

			return retVal;
		}
	}

	// Compile the regex that finds an unrecognized command anywhere in the
	// input string
	private static final Pattern	_UnrecognizedCmdRespRegex	= Pattern.compile(".*\\?\\?(.+)\\?\\?.*");
	private static final String		SPACE						= " ";

	// These are used to match pieces of text in the given string.
	// Note: this string conversion only has to match "<some_text> <some_text>" or "<some_text>"

	// Finds "some_text" with the quotes and any following whitespace, or just "some_text" followed by any following whitespace, or just whitespace
	public static final String MATCH_SPACES_WITH_EMBEDDED_QUOTES							= "\"([^\"]+?)\"\\s?|([^\\s]+)\\s?|\\s";
	private static final ILogger Logger = FCMLog.getLogger(SmartFiberMessageConverter.class);

	/**
	 * Per-type-code processors, keyed by the type code byte widened to int; one registered here
	 * takes precedence over the built-in switch in Convert, but not for lowercase codes, which
	 * always go to still image assembly.
	 */
	private SparseArray<IProcessDeviceMessage>	_categoryProcessors	= new SparseArray<IProcessDeviceMessage>();
	/**
	 * HashSet does not keep insertion order, so the order in which notification processors are
	 * asked is not set by the order of add calls.
	 */
	private HashSet<IProcessNotification>			_notificationProcessors	= new HashSet<IProcessNotification>();
	/**
	 * Same ordering rule as the notification processors: the first processor returning a non-blank
	 * string wins, in HashSet iteration order.
	 */
	private HashSet<IProcessInterfaceMessage>		_intMsgProcessors	= new HashSet<IProcessInterfaceMessage>();

	// Setup the stored still image message
	private byte[]								_stillImageMsg			= null;

	/**
	 * Initializes a new instance of the {@link SmartFiberMessageConverter} class.
	 */
	public SmartFiberMessageConverter()
	{
		// Add default processor for notifications
		_notificationProcessors.add(new BaseNotificationProcessor());
		// The base processors are registered here, so parsing of the built-in notifications and
		// commands is always available; added processors can only add cases or override ones they
		// are asked about first.
		_intMsgProcessors.add(new BaseInterfaceMessageProcessor());
	}

	/**
	 * Registering again for the same byte replaces the previous processor.
	 */
	public void setProcessorForCategory(byte cat, IProcessDeviceMessage processor)
	{
		_categoryProcessors.put(cat, processor);
	}

	public void addNotificationProcessor(IProcessNotification processor)
	{
		_notificationProcessors.add(processor);
	}

	public void addInterfaceMessageProcessor(IProcessInterfaceMessage processor)
	{
		_intMsgProcessors.add(processor);
	}

	/**
	 * Returns a snapshot copy, so callers iterating it are not affected by later add calls.
	 */
	public Iterable<IProcessNotification> getNotificationProcessors()
	{
		return new ArrayList<IProcessNotification>(_notificationProcessors);
	}

	/**
	 * Dispatches an incoming message by type code; codes that are neither lowercase, registered
	 * nor one of I, F, S, V or N yield null. The type code must be a Byte, or the cast throws.
	 */
	@Override
	public InterfaceMessage Convert(DeviceMessage deviceMessage)
	{
		InterfaceMessage retVal = null;

		Byte typeCode = (Byte) deviceMessage.getTypeCode();

		if (typeCode >= 'a' && typeCode <= 'z')
		{
			retVal = ProcessStillImagePacket(deviceMessage, typeCode);
		}
		else
		{
			IProcessDeviceMessage processor = _categoryProcessors.get(typeCode);
			if (processor != null)
			{
				retVal = processor.processDeviceMessage(deviceMessage);
			}
			else
			{
				switch (typeCode)
				{
					case 'I':
						retVal = ProcessInspectionReport(deviceMessage);
						break;
					case 'F':
						retVal = ProcessFeatureMap(deviceMessage);
						break;
					case 'S':
						retVal = ProcessStillImage(deviceMessage);
						break;
					case 'V':
						retVal = ProcessVideoFrame(deviceMessage);
						break;
					case 'N':
						retVal = ProcessNotification(deviceMessage);
						break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Hands the UTF-8 report text to whichever import packages are open, then returns it as an
	 * InspectionResult; an encoding failure is printed and the message is still returned.
	 */
	private InterfaceMessage ProcessInspectionReport(DeviceMessage deviceMessage)
	{
		InterfaceMessage retVal = null;
		if ((Byte) deviceMessage.getTypeCode() != 'I')
			retVal = null;
		else
		{
			// add the inspection report string to the import
			if (DolphinMessageProcessor._curImportPackage != null)
			{
				try
				{
					DolphinMessageProcessor._curImportPackage.setTestResultXML(new String(deviceMessage.getData(), "UTF-8"));
					Logger.Info("XML Received");
				}
				catch (UnsupportedEncodingException err)
				{
					err.printStackTrace();
				}
			}

			if (OrcaMessageProcessor._curImportPackage != null)
			{
				try
				{
					OrcaMessageProcessor._curImportPackage.setTestResultXML(new String(deviceMessage.getData(), "UTF-8"));
					Logger.Info("XML Received");
				}
				catch (UnsupportedEncodingException err)
				{
					err.printStackTrace();
				}
			}

			retVal = new InterfaceMessage(SmartFiberMessageTypes.InspectionResult, getString(deviceMessage.getData()));
		}

		return retVal;
	}

	/**
	 * Requires at least 16 bytes so the 14-byte header and some pixel data are present; frames
	 * that CreateVideoFrame rejects are dropped, with null returned.
	 */
	private InterfaceMessage ProcessFeatureMap(DeviceMessage deviceMessage)
	{
		InterfaceMessage retVal = null;

		byte[] data = deviceMessage.getData();
		if (data.length < 16)
			retVal = null;
		else if (((Byte) deviceMessage.getTypeCode()) != 'F')
			retVal = null;
		else
		{
			VideoImage frame = CreateVideoFrame(deviceMessage.getData());
			if (frame != null && frame.GoodPixels == (frame.Width * frame.Height))
			{
				// add the feature map to the import
				if (DolphinMessageProcessor._curImportFeatureArray != null)
				{
					DolphinMessageProcessor._curImportFeatureArray.add(frame);
					Logger.Info("Feature Map Received");
				}

				if (OrcaMessageProcessor._curImportFeatureArray != null)
				{
					OrcaMessageProcessor._curImportFeatureArray.add(frame);
					Logger.Info("Feature Map Received");
				}

				retVal = new InterfaceMessage(SmartFiberMessageTypes.FeatureMap, frame);
			}
		}

		return retVal;
	}

	/**
	 * Parses a still image sent in one message and adds it to any open image import before
	 * returning it as StillImageCapture.
	 */
	private InterfaceMessage ProcessStillImage(DeviceMessage deviceMessage)
	{
		InterfaceMessage retVal = null;

		byte[] data = deviceMessage.getData();
		if (data.length < 16)
			retVal = null;
		else if (((Byte) deviceMessage.getTypeCode()) != 'S')
			retVal = null;
		else
		{
			VideoImage image = CreateVideoFrame(deviceMessage.getData());

			// Get the raw focus value
			if (image != null && (14 + image.Image.length + 1) < deviceMessage.getData().length)
			{
				image.StillImageRawFocus = ((long) (deviceMessage.getData()[14 + image.Image.length] & 0xff)) + (((long) (deviceMessage.getData()[14 + image.Image.length + 1] & 0xff)) << 8);
			}

			if (image == null || image.GoodPixels != (image.Width * image.Height))
				retVal = null;
			else
			{
				// add the standard image to the import
				if (DolphinMessageProcessor._curImportImageArray != null)
				{
					DolphinMessageProcessor._curImportImageArray.add(image);
					Logger.Info("Image Received");
				}

				if (OrcaMessageProcessor._curImportImageArray != null)
				{
					OrcaMessageProcessor._curImportImageArray.add(image);
					Logger.Info("Image Received");
				}

				retVal = new InterfaceMessage(SmartFiberMessageTypes.StillImageCapture, image);
			}
		}

		return retVal;
	}

	/**
	 * Assembles a still image from lettered packets into _stillImageMsg, which persists across
	 * calls until packet 't' arrives; packets of an unfinished image stay in the buffer and are
	 * overwritten or combined with the next image's packets.
	 */
	private InterfaceMessage ProcessStillImagePacket(DeviceMessage deviceMessage, byte packetId)
	{
		InterfaceMessage retVal = null;

		byte[] data = deviceMessage.getData();
		if (data.length >= 16)
		{
			if (_stillImageMsg == null)
				_stillImageMsg = new byte[307214];

			int index;
			// Packet 'a' starts at offset 0 and so includes the 14-byte header; packet n lands at
			// (n - 'a') * 15360 + 14, e.g. 'b' at 15374 and 't' at 291854.
			if (packetId == 'a')
				index = 0;
			else
				index = (((char) packetId) - 'a') * 15360 + 14;

			// Packets that would run past the buffer end are dropped with null, and the buffer is
			// kept as is.
			if (index < 0 || index > _stillImageMsg.length - data.length)
			{
				Logger.Warn("Still image packet '" + (char) packetId + "' does not fit the image buffer");
				return null;
			}

			System.arraycopy(data, 0, _stillImageMsg, index, data.length);
			// 't' is the last packet of a still image
			if (packetId == 't')
			{
				VideoImage image = CreateVideoFrame(_stillImageMsg);

				// Get the raw focus value
				if (image != null && (14 + image.Image.length + 1) < _stillImageMsg.length)
				{
					image.StillImageRawFocus = ((long) (_stillImageMsg[14 + image.Image.length] & 0xff)) + (((long) (_stillImageMsg[14 + image.Image.length + 1] & 0xff)) << 8);
				}

				// The buffer is released before validation, so the next 'a' starts a fresh image
				// even when this one is rejected.
				_stillImageMsg = null;

				if (image == null || image.GoodPixels != (image.Width * image.Height))
					retVal = null;
				else
				{
					// Unlike the single-message still image path, only the Orca import receives
					// images assembled here.
					if (OrcaMessageProcessor._curImportImageArray != null)
					{
						OrcaMessageProcessor._curImportImageArray.add(image);
						Logger.Info("Image Received");
					}

					retVal = new InterfaceMessage(SmartFiberMessageTypes.StillImageCapture, image);
				}
			}
			else
				retVal = new InterfaceMessage(SmartFiberMessageTypes.PartialStillImage, (byte) (packetId + 1));
		}

		return retVal;
	}

	/**
	 * Validates and parses a live video frame; it touches no import state.
	 */
	private InterfaceMessage ProcessVideoFrame(DeviceMessage deviceMessage)
	{
		InterfaceMessage retVal = null;

		byte[] data = deviceMessage.getData();
		if (data.length < 16)
			retVal = null;
		else if (((Byte) deviceMessage.getTypeCode()) != 'V')
			retVal = null;
		else
		{
			VideoImage frame = CreateVideoFrame(deviceMessage.getData());
			if (frame == null || frame.GoodPixels != (frame.Width * frame.Height))
				retVal = null;
			else
				retVal = new InterfaceMessage(SmartFiberMessageTypes.VideoFrame, frame);
		}

		return retVal;
	}

	/**
	 * Decodes a compressed image into dst, one byte per pixel, row by row. Each row starts with a
	 * 7-bit seed doubled to give the first pixel, e.g. top bits 0110010 (50) give 100; each later
	 * pixel is a variable-length code giving a step from the previous value. Returns 0 on success,
	 * -1 for null buffers or a bad source range, -2 for bad dimensions or a dst that is too small,
	 * and -3 for a malformed or truncated stream.
	 */
	public static int Fibonacci_Decode(byte[] dst, byte[] src, int inIndex, int inMax, int width, int height)
	{
		final long[]   FIBONACCI      = new long[]{ 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233 };
		int outIndex       = 0;
		int bitScratchBits = 0;
		long bitScratch     = 0;
		int y;
		int lastY;
		int totalPixels;
		int nextYCountdown;
		if (dst == null || src == null) {
			Logger.Debug("Fibonacci_Decode: dst or src is null.");
			return -1;
		}
		if (width <= 0 || height <= 0) {
			Logger.Debug("width or height is not positive.");
			return -2;
		}
		if ((long) width * height > dst.length) {
			Logger.Debug("Fibonacci_Decode: dst is too small for the image.");
			return -2;
		}
		if (inIndex < 0 || inMax > src.length) {
			Logger.Debug("Fibonacci_Decode: src range is out of bounds.");
			return -1;
		}
		nextYCountdown = 0;
		lastY          = 0;
		totalPixels    = width * height;
		while (totalPixels != 0)
		{
			// load bytes into the bit scratch until we have at least 25 bits
			while (bitScratchBits <= 24 && inIndex < inMax) {
				long t         = src[inIndex++] & 0xff;
				t              <<= (32 - 8 - bitScratchBits);
				bitScratch     |= t;
				bitScratchBits += 8;
			}
			// toss the extra bits in the accumulator
			bitScratch &= 0xffffffffL;
			// check for row seed
			if (nextYCountdown == 0) {
				// start the new row - use even increments by shifting up one bit later
				lastY = (int)( 2 * ((bitScratch >> 25) & 0xff ) );
				// send that value to the output buffer
				dst[outIndex++] = (byte) lastY;
				// remove the bit encoding from the accumulator
				bitScratch = (bitScratch << 7) & 0xffffffffL; // we know there are only 7 magnitude bits
				bitScratchBits -= 7;
				--totalPixels;
				// The seed counts as the first pixel, so width - 1 coded pixels follow in this
				// row.
				nextYCountdown = width - 1;
				continue;
			}
			// A set bit at position n adds FIBONACCI[n - 1] to diff unless it is the second of two
			// adjacent set bits, which ends the code without adding; e.g. 1011 gives 1 + 3 = 4.
			int  numBits   = 0;
			long encoding  = 0;
			int  diff      = 0;
			while (numBits < bitScratchBits)
			{
				numBits++;
				long bit = bitScratch & (1L << (32 - numBits));
				encoding |= bit;
				// zero bits add nothing to the value
				if (bit == 0)
				{
					continue;
				}
				// two consecutive set bits end the encoded value
				if (numBits > 1 && ((encoding >> (32 - numBits)) & 3L) == 3)
				{
					int sign;
					// An odd diff gives a step of diff - 1 and an even diff a step of -diff, e.g.
					// 11 gives diff 1 and step 0, 0011 gives diff 3 and step +2, and 1011 gives
					// diff 4 and step -4.
					if ((diff & 1) != 0)
					{
						sign = diff - 1;
					}
					else
					{
						sign = 0 - diff;
					}
					y = lastY + sign;
					// the next difference is taken from the value before averaging
					int nextLastY = y;
					// if this was a DIFFERENCE_OF_TWO add in the average
					if (java.lang.Math.abs(sign) == 2)
					{
						// A step of exactly 2 outputs the midpoint, while lastY still moves by the
						// full step; e.g. lastY 100 with code 011 outputs 99 and sets lastY to 98.
						y = (lastY + y) / 2;
					}
					lastY = nextLastY;
					// now store the pixel value
					dst[outIndex++] = (byte) (y & 0xff); // cast to unsigned byte just by doing this;
					// truncate the encoded bits
					bitScratch <<= numBits;
					bitScratch = bitScratch & 0xffffffffL;
					// decrement the total pixels
					--totalPixels;
					// shift the bit buffer
					bitScratchBits -= numBits;
					// decrement pixels left in this row - done if = zero
					if (--nextYCountdown == 0)
						break;
					// start decoding the next value from the remaining bits
					numBits  = 0;
					encoding = 0;
					diff     = 0;
					continue;
				}
				// codes longer than 12 bits cannot be valid
				if (numBits > 12)
				{
					Logger.Debug("Fibonacci_Decode: Invalid encoding.");
					return -3;
				}
				diff += (int)FIBONACCI[numBits - 1];
			}
			// if we could not have encoded anything with what's left in the scratch
			// return an error
			if (bitScratchBits > 24 && nextYCountdown > 0)
			{
				Logger.Debug("Fibonacci_Decode: no room in the scratch space for another byte");
				return -3;
			}
			// No input is left and the remaining bits hold no complete code.
			if (inIndex >= inMax && nextYCountdown > 0)
			{
				Logger.Debug("Fibonacci_Decode: the code stream ended before all pixels were decoded");
				return -3;
			}
		}
		// if there are any decoded bits left in the scratch space then it is an error
		if ((bitScratch & 0xffffffffL) != 0)
		{
			Logger.Debug("Fibonacci_Decode: The scratch space should be empty.");
			return -3;
		}
		return 0; // success
	}

	/**
	 * Parses the 14-byte header: sequence id at 0, bytes per pixel at 1 with the top two bits
	 * flagging compression, little-endian width at 2-3 and height at 4-5, focus quality at 6,
	 * focus high-water mark at 7, nm per pixel at 8-9, and fiber center X and Y at 10-13. Pixel
	 * data follows at offset 14. Callers pass at least 16 bytes because the header is read before
	 * any length check.
	 */
	static VideoImage CreateVideoFrame(byte[] message)
	{
		byte frameSeq = message[0];
		int  bytesPerPixel = OPMMessageUtils.ConvertToUnsigned(message[1]);
		// E.g. bytes 0x80, 0x02 give width 128 + 512 = 640.
		int  width = OPMMessageUtils.ConvertToUnsigned(message[2]) + (OPMMessageUtils.ConvertToUnsigned(message[3]) << 8);
		int  height = OPMMessageUtils.ConvertToUnsigned(message[4]) + (OPMMessageUtils.ConvertToUnsigned(message[5]) << 8);
		int  goodPixels = width * height;

		// -- check for compressed image
		boolean imageIsCompressed = (bytesPerPixel & 0xc0) != 0;
		if (imageIsCompressed)
			bytesPerPixel &= ~(0xc0); // mask out the compressed flag
		// A zero area or a size beyond 640 x 480 returns null before any pixel data is read.
		if ((goodPixels <= 0) || (width > 640) || height > 480) // if too large return the null image
			return null;

		// -- pull off the focus quality
		int focusQuality = OPMMessageUtils.ConvertToUnsigned(message[6]);
		int focusHWM     = OPMMessageUtils.ConvertToUnsigned(message[7]);

		// -- 8-9 nmPerPixel (16-bit unsigned integer)
		long nmPerPixel = OPMMessageUtils.ConvertToUnsigned(message[8]) + (OPMMessageUtils.ConvertToUnsigned(message[9]) << 8);

		// -- center coordinates (16-bit unsigned integer)
		long centerX = (OPMMessageUtils.ConvertToUnsigned(message[10]) + (OPMMessageUtils.ConvertToUnsigned(message[11]) << 8));
		long centerY = (OPMMessageUtils.ConvertToUnsigned(message[12]) + (OPMMessageUtils.ConvertToUnsigned(message[13]) << 8));

		// -- instantiate a new VideoImage
		VideoImage imageFrame = new VideoImage(width, height, bytesPerPixel);
		imageFrame.SequenceID = frameSeq;
		imageFrame.FocusQuality = focusQuality;
		imageFrame.FocusHighWaterMark = focusHWM;
		imageFrame.NMPerPixel = nmPerPixel;
		imageFrame.FiberCenterX = centerX;
		imageFrame.FiberCenterY = centerY;

		// -- check for compressed
		if(!imageIsCompressed)
		{
			// The buffer is sized for rows padded to a multiple of 4 bytes' worth of pixels, e.g.
			// width 638 gives a working width of 640. Rows are stored unpadded, as the decoder
			// below stores them and as CreateBitmap reads them.
			int workingWidth = (width % 4 == 0) ? width : width + 4 - (width % 4);

			if (!rowsFit(message.length, imageFrame.Image, width, workingWidth, height, bytesPerPixel))
				return null;

			for(int i = 0; i < height; i++)
			{
				System.arraycopy(message, 14 + (i * (width * bytesPerPixel)), imageFrame.Image, i * (width * bytesPerPixel), (width * bytesPerPixel));
			}
		}
		else
		{
			// A frame the decoder reports an error for is rejected.
			int offset = 14;
			int len = message.length;
			// The decoder writes one byte per pixel whatever bytesPerPixel says, and reads the
			// stream up to the end of the message.
			if (Fibonacci_Decode(imageFrame.Image, message, offset, len, width, height) != 0)
				return null;
		}

		// The frame is returned only if GoodPixels, after the pixel count is added, equals Width *
		// Height of the VideoImage.
		imageFrame.GoodPixels += goodPixels;
		if(imageFrame.GoodPixels != (imageFrame.Width * imageFrame.Height))
			return null;

		return imageFrame;
	}

	/**
	 * Checks that the message holds all unpadded rows after the header and that the image buffer
	 * holds height - 1 padded rows plus one unpadded row; e.g. width 638, 1 byte per pixel and
	 * height 2 need a message of at least 1290 bytes and an image of at least 1278. The sizes are
	 * computed as long so large dimensions cannot overflow int.
	 */
	private static boolean rowsFit(int messageLength, byte[] image, int width, int workingWidth, int height, int bytesPerPixel)
	{
		if (image == null || width < 0 || height < 0 || bytesPerPixel < 0)
			return false;
		if (height == 0)
			return true;
		long rowBytes = (long) width * bytesPerPixel;
		return 14 + rowBytes * height <= messageLength
				&& (long) workingWidth * bytesPerPixel * (height - 1) + rowBytes <= image.length;
	}

	/**
	 * Builds a frame from a raw uncompressed message; a zero area gives null, and the rows are
	 * copied only when rowsFit accepts the sizes.
	 */
	private static VideoImage CreateFeatureMap(byte[] message)
	{
		byte frameSeq = message[0];
		int bytesPerPixel = message[1];
		int width = message[2] + (message[3] << 8);
		int height = message[4] + (message[5] << 8);
		int goodPixels = width * height;

		long rowsInsect = message[6] + ((long) message[7] << 8);
		long nmPerPixel = message[8] + ((long) message[9] << 8);
		long centerX = message[10] + ((long) message[11] << 8);
		long centerY = message[12] + ((long) message[13] << 8);

		VideoImage imageFrame = new VideoImage(width, height, bytesPerPixel);
		imageFrame.SequenceID = frameSeq;
		imageFrame.NMPerPixel = (int) nmPerPixel;
		imageFrame.FiberCenterX = centerX;
		imageFrame.FiberCenterY = centerY;

		if (goodPixels == 0)
			imageFrame = null;
		else
		{
			int workingWidth = (width % 4 == 0) ? width : width + 4 - (width % 4);

			if (!rowsFit(message.length, imageFrame.Image, width, workingWidth, height, bytesPerPixel))
				return null;

			// Rows are stored unpadded, as CreateVideoFrame stores them and as RawInspectionResult
			// reads feature maps.
			for (int i = 0; i < height; i++)
			{
				System.arraycopy(message, 14 + (i * (width * bytesPerPixel)), imageFrame.Image, i * (width * bytesPerPixel), (width * bytesPerPixel));
			}
			imageFrame.GoodPixels += goodPixels;
			if (imageFrame.GoodPixels != (imageFrame.Width * imageFrame.Height))
				imageFrame = null;
		}

		return imageFrame;
	}

	/**
	 * Decodes the text as UTF-8 (an empty string if that fails), splits it into at most 7
	 * whitespace-separated tokens, and returns the first non-null result from the notification
	 * processors.
	 */
	protected InterfaceMessage ProcessNotification(DeviceMessage msg)
	{
		InterfaceMessage retVal = null;
		String resp = new String();
		try {
			resp = new String(msg.getData(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.Warn("", e);
		}

		Logger.FineTrace("ProcessNotification: \"" + resp + "\"");

		// 1st arg will be type, subsequent args will be values
		String[] args = resp.split("\\s+", 7);
		for (IProcessNotification processor : _notificationProcessors)
		{
			retVal = processor.processNotification(args, resp);
			if(retVal != null)
				break;
		}

		if (retVal == null)
			Logger.FineTrace("ProcessNotification: InterfaceMessage == null");

		return retVal;
	}

	/**
	 * Parse a string and return a boolean true or false based on the ON/OFF string
	 */
	public static boolean ParseBoolOnOff(String val)
	{
		try
		{
			BoolOnOff result = BoolOnOff.fromString(val);
			return (result == BoolOnOff.ON) ? true : false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The message type may be a MessageType known to the names map or a command name given
	 * directly as a String; only names found in the device command map are converted, and anything
	 * else gives null.
	 */
	@Override
	public DeviceMessage Convert(InterfaceMessage interfaceMessage)
	{
		DeviceMessage retVal = null;

		String msgTypeName = "(null)";
		if (interfaceMessage.getMessageType() instanceof MessageType && SmartFiberMessageTypes.getNamesMap().containsKey((MessageType) interfaceMessage.getMessageType()))
		{
			msgTypeName = SmartFiberMessageTypes.getNamesMap().get((MessageType) interfaceMessage.getMessageType());
		}
		else if (interfaceMessage.getMessageType() instanceof String)
		{
			msgTypeName = (String) interfaceMessage.getMessageType();
		}

		if (SmartFiberCommands.getDeviceCommandMap().containsKey(msgTypeName))
		{
			String data = "(null)";
			if (interfaceMessage.getData() != null)
				data = interfaceMessage.getData().toString();

			Logger.Trace("Convert: MessageType = " + msgTypeName + ", Data = " + data);

			// Ask each processor in turn for the device command string;
			// the first non-blank one is used
			String deviceCommand = null;
			for(IProcessInterfaceMessage processor : _intMsgProcessors)
			{
				deviceCommand = processor.processInterfaceMessage(interfaceMessage);
				if (StringUtils.isNotBlank(deviceCommand))
					break;
			}
			if(StringUtils.isNotBlank(deviceCommand))
			{
				// For the payload marker the data must be a byte[]; it is sent unframed, exactly
				// as given.
				if (deviceCommand.equals("UploadPayload"))
					retVal = new DeviceMessage(interfaceMessage.getMessageType(), (byte[])interfaceMessage.getData());
				else
					retVal = getDeviceMessage(interfaceMessage.getMessageType(), deviceCommand);

			}
			else
			{
				Logger.Warn("Failed to convert InterfaceMessage with message type \"" + interfaceMessage.getMessageType() + "\"");
			}
		}

		return retVal;
	}

	/**
	 * Frames a command with a carriage return on each side. A command ending in a newline is split
	 * into lines and each non-blank line is framed separately into a CompositeDeviceMessage; e.g.
	 * "A\nB\n" gives "\rA\r" and "\rB\r", while "A\n" gives a single "\rA\r". The command must be
	 * non-empty, or charAt(-1) throws; Convert passes only non-blank commands.
	 */
	private DeviceMessage getDeviceMessage(Object messageType, String deviceCommand)
	{
		DeviceMessage retVal;
		if(deviceCommand.charAt(deviceCommand.length() - 1) != '\n')
		{
			retVal = new DeviceMessage(messageType, getBytes("\r" + deviceCommand + "\r"));
		}
		else
		{
			String[] parts = deviceCommand.split("\\n");
			if(parts.length > 1)
			{
				List<DeviceMessage> cmds = new ArrayList<DeviceMessage>();
				for (int i = 0; i < parts.length; i++)
				{
					if (StringUtils.isNotBlank(parts[i]))
						cmds.add(new DeviceMessage(messageType, getBytes("\r" + parts[i] + "\r")));
				}
				retVal = new CompositeDeviceMessage(cmds);
			}
			else
				retVal = new DeviceMessage(messageType, getBytes("\r" + parts[0] + "\r"));
		}
		return retVal;
	}

	/**
	 * If UTF-8 is reported unsupported, an empty array is returned instead of an exception.
	 */
	private static byte[] getBytes(String strMessage)
	{
		byte[] retVal;
		try
		{
			retVal = strMessage.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			retVal = new byte[0];
		}
		return retVal;
	}

	/**
	 * Returns null instead of throwing if UTF-8 is reported unsupported.
	 */
	private static String getString(byte[] buffer)
	{
		String retVal = null;
		try
		{
			retVal = new String(buffer, "UTF-8");
		}
		catch (UnsupportedEncodingException ignored) { }
		return retVal;
	}

}
