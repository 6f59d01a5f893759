/*
 * One type-length-value entry of a packet: getBytes writes a type byte, a 2-byte length from
 * FormatTransfer.htons, then the value bytes. TdpPacket.fillPayload writes fields the same way
 * without calling getBytes.
 */
package com.jaltatia.hipap.server.tdp;

public class TdpField
{
	private byte	type			= 0;
	private int		length			= 0;
	private byte[]	value			= new byte[0];
	/**
	 * One type byte plus two length bytes.
	 */
	private static int TDP_FIELD_HDR_LEN = 3;

	public int getHdrLen()
	{
		return TDP_FIELD_HDR_LEN;
	}

	public TdpField()
	{
		this.type = 0;
		this.length = 0;
		this.value = new byte[0];
	}

	/**
	 * The length is stored as given and may differ from value.length. setValue keeps the two
	 * equal.
	 */
	public TdpField(byte type, short length, byte[] value)
	{
		this.type = type;
		this.length = length;
		this.value = value;
	}

	public void setType(byte newType)
	{
		type = newType;
	}

	public byte getType()
	{
		return type;
	}

	public void setPayloadLen(int newLength)
	{
		length = newLength;
	}

	public int getPayloadLen()
	{
		return length;
	}

	public void setValue(byte[] newValue)
	{
		this.value = newValue;
		setPayloadLen(this.value.length);
	}

	public byte[] getValue()
	{
		return this.value;
	}

	/**
	 * The array is sized from value.length, but the length bytes come from the stored length cast
	 * to short. Example: type 0x05 with a 4-byte value gives 7 bytes.
	 */
	public byte[] getBytes()
	{
		int totalLen = this.value.length + getHdrLen();
		byte[] newBytes = new byte[totalLen];
		short pldLength = (short)this.length;
		newBytes[0] = this.type;
		System.arraycopy(FormatTransfer.htons(pldLength), 0, newBytes, 1, 2);
		System.arraycopy(this.value, 0, newBytes, 3, value.length);
		return newBytes;
	}

}
