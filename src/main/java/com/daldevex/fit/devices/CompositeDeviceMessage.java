/*
 * Groups several DeviceMessage objects into one and keeps them in SubMessages in the order given;
 * the list is public and mutable, so a message built with the no-argument form starts empty and
 * can be filled later.
 */
package com.daldevex.fit.devices;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a device message made up of sub-messages
 */
public class CompositeDeviceMessage extends DeviceMessage {

	public final List<DeviceMessage> SubMessages = new ArrayList<DeviceMessage>();
	
	public CompositeDeviceMessage(){
		
	}
	public CompositeDeviceMessage(DeviceMessage ... subMessages) {
		this();
		for(DeviceMessage d:subMessages)
			this.SubMessages.add(d);
	}
	public CompositeDeviceMessage(Iterable<DeviceMessage> subMessages) {
		this();
		for(DeviceMessage d:subMessages)
			this.SubMessages.add(d);
	}
}
