/*
 * Holds five integer indexes into Dictionary tables and resolves them to text when a getter is
 * called. An index stays -1 when the protected constructor is used or when its text does not
 * parse. getAddrString joins the address, city and zip into one line.
 */
package com.vallaria.mobile.data;

public class Address
{
	/**
	 * -1 marks an index that was never set or could not be parsed.
	 */
	protected int namePointer = -1;
	protected int addressPointer = -1;
	protected int cityPointer = -1;
	protected int zipPointer = -1;
	protected int dispatchZonePointer = -1;

	protected Address()
	{
	}

	public Address(int namePointer, int addressPointer, int cityPointer, int zipPointer, int dispatchZonePointer)
	{
		this.namePointer = namePointer;
		this.addressPointer = addressPointer;
		this.cityPointer = cityPointer;
		this.zipPointer = zipPointer;
		this.dispatchZonePointer = dispatchZonePointer;
	}

	public Address(String namePointerStr, String addressPointerStr, String cityPointerStr, String zipPointerStr,
		String dispatchZonePointerStr)
	{
		namePointer = parsePointer("namePointer", namePointerStr);
		addressPointer = parsePointer("addressPointer", addressPointerStr);
		cityPointer = parsePointer("cityPointer", cityPointerStr);
		zipPointer = parsePointer("zipPointer", zipPointerStr);
		dispatchZonePointer = parsePointer("dispatchZonePointer", dispatchZonePointerStr);
	}

	/**
	 * A non-integer string is logged and gives -1. So does null, since Integer.parseInt throws
	 * NumberFormatException for it. No exception reaches the caller.
	 */
	protected int parsePointer(String pointerName, String pointerStr)
	{
		int pointer = -1;
		try
		{
			pointer = Integer.parseInt(pointerStr);
		}
		catch (NumberFormatException ex)
		{
			System.err.println("Address.parsePointer(): " + pointerName + "  is non-integer: \"" + pointerStr + "\"");
			ex.printStackTrace();
		}
		return pointer;
	}

	public String getName()
	{
		return Dictionary.getInstance().get(Dictionary.NAME, namePointer);
	}

	public String getAddress()
	{
		return Dictionary.getInstance().get(Dictionary.ADDRESS, addressPointer);
	}

	public String getCity()
	{
		return Dictionary.getInstance().get(Dictionary.CITY, cityPointer);
	}

	public String getZip()
	{
		return Dictionary.getInstance().get(Dictionary.ZIP, zipPointer);
	}

	public String getDispatchZone()
	{
		return Dictionary.getInstance().get(Dictionary.DISPATCH_ZONE, dispatchZonePointer);
	}

	/**
	 * Empty parts are dropped, and ", " goes only between kept parts. Address "1 Main St", city ""
	 * and zip "12345" give "1 Main St, 12345". Each getter must return non-null because of trim().
	 */
	public String getAddrString()
	{
		String s;
		StringBuffer sb = new StringBuffer();

		s = getAddress().trim();
		if (s.length() > 0)
			sb.append(s);

		s = getCity().trim();
		if (s.length() > 0)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(s);
		}

		s = getZip().trim();
		if (s.length() > 0)
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(s);
		}
		return sb.toString();
	}
}
