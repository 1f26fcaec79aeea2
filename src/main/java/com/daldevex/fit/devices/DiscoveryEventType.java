package com.daldevex.fit.devices;

/// <summary>
/// <para>Enum : DiscoveryEventType</para>
/// <para>Specifies the category of the discovery event.</para>
/// </summary>
public enum DiscoveryEventType 
{
	/// <summary>
	/// A new item has been detected.
	/// </summary>
	ItemArrived,

	/// <summary>
	/// An item is no longer available.
	/// </summary>
	ItemRemoved
}
