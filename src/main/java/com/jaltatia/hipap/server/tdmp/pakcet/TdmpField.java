/*
 * Holds one type-length-value element and serialises it as a 4-byte header followed by the raw
 * value bytes. The header holds the type and then the length, each as two bytes from
 * FormatTransfer.htons. setValue keeps the length in step with the value, while the three-argument
 * constructor and setPayloadLen store whatever length they are given.
 */
package com.jaltatia.hipap.server.tdmp.pakcet;

import com.jaltatia.hipap.server.tdp.FormatTransfer;

public class TdmpField 
{
	private short type = 0; // 类型
	private short length = 0; // 长度
	private byte[] value = new byte[0]; // 真实值

	private static int TDMP_FIELD_HDR_LEN = 4;

	public int getHdrLen() 
	{
		return TDMP_FIELD_HDR_LEN;
	}

	public TdmpField() 
	{
		this.type = 0;
		this.length = 0;
		this.value = new byte[0];
	}

	public TdmpField(short type, short length, byte[] value) 
	{		
		this.type = type;
		this.length = length;
		this.value = value;
	}

	public void setType(short newType) 
	{
		this.type = newType;
	}

	public short getType() 
	{
		return this.type;
	}

	public void setPayloadLen(short newLength) 
	{
		this.length = newLength;
	}

	public short getPayloadLen() 
	{
		return this.length;
	}

	/**
	 * Updates the length too; the cast truncates, so a value over 32767 bytes yields a negative
	 * length.
	 */
	public void setValue(byte[] newValue) 
	{		
		this.value = newValue;
		
		//设置长度
		setPayloadLen((short) value.length);
	}

	public byte[] getValue() 
	{
		return this.value;
	}

	/**
	 * The array size comes from value.length but the header carries the stored length field. They
	 * agree when the length was set through setValue. For example, type 5 with a 3-byte value
	 * gives 7 bytes, with the value at indexes 4 to 6.
	 */
	public byte[] getBytes() 
	{
		int totalLen = value.length + getHdrLen();
		byte[] newBytes = new byte[totalLen];

		System.arraycopy(FormatTransfer.htons(type), 0, newBytes, 0, 2);
		System.arraycopy(FormatTransfer.htons(length), 0, newBytes, 2, 2);
		System.arraycopy(value, 0, newBytes, 4, value.length);

		return newBytes;
	}

}
