/*
 * Holds the name, address and serial-number strings for one device entry, each readable through a
 * getter and replaceable through a setter.
 */
package com.garrobex.serialmagic.gears;

public class DeviceListItem
{
	private String m_strDeviceName = "";
	private String m_strDeviceAddr = "";
	private String m_strDeviceSN = "";

	public DeviceListItem()
	{
		this.m_strDeviceName = "";
		this.m_strDeviceAddr = "";
		this.m_strDeviceSN = "";
	}

	/**
	 * Stores the arguments as given, so a null argument stays null here, unlike the no-argument
	 * constructor, which leaves all three fields as empty strings.
	 */
	public DeviceListItem(String strDeviceName, String strDeviceAddr,
			String strDeviceSN)
	{
		this.m_strDeviceName = strDeviceName;
		this.m_strDeviceAddr = strDeviceAddr;
		this.m_strDeviceSN = strDeviceSN;
	}

	public final String getDeviceAddr()
	{
		return this.m_strDeviceAddr;
	}

	public final String getDeviceName()
	{
		return this.m_strDeviceName;
	}

	public final String getDeviceSN()
	{
		return this.m_strDeviceSN;
	}

	public void setDeviceAddr(String strDeviceAddr)
	{
		this.m_strDeviceAddr = strDeviceAddr;
	}

	public void setDeviceName(String strDeviceName)
	{
		this.m_strDeviceName = strDeviceName;
	}

	public void setDeviceSN(String strDeviceSN)
	{
		this.m_strDeviceSN = strDeviceSN;
	}
}
