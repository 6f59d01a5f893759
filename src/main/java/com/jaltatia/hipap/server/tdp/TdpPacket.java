/*
 * Builds and checks datagrams laid out as a 12-byte header followed by TdpField entries. The
 * header holds the version at byte 0, the mode at byte 1, payloadLen at bytes 2-3, serialNo at
 * bytes 4-7 and a CRC32 at bytes 8-11. To send, add fields, set the mode and serial number, call
 * buildPacket and take getBytes. To check a received buffer, call setData and then setCheckSum
 * with the expected CRC, then resolvePkt, which zeroes bytes 8-11 and compares a fresh CRC against
 * that value.
 */
package com.jaltatia.hipap.server.tdp;

import java.util.Vector;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdpPacket
{
	private static final Logger TDP_LOGGER = LoggerFactory.getLogger(TdpPacket.class);
	
	public static final int TDP_HEADER_SIZE = 12;
	public static final byte TDP_VERSION = 0x01;
	public static final byte TDP_BROADCAST = 0x01;
	public static final byte TDP_UNICAST = 0x00;

	private byte version = TDP_VERSION;
	/**
	 * Values here are TDP_BROADCAST (0x01) or TDP_UNICAST (0x00), which differ from the numbers in
	 * TdpEndpoint.SEND_MODE.
	 */
	private byte mode = TDP_BROADCAST;
	private short payloadLen = 0;
	private short totalLen = 0;
	private int		serialNo			= 1;
	private int		checkSum		= 0;
	protected byte[]	data			= new byte[0];

	/**
	 * Fields go on the wire in insertion order.
	 */
	Vector<TdpField> fieldVector = new Vector<TdpField>(0);

	public static final class COMMAND
	{
		public static final int DISOVERY = 0x01;
		public static final int RESPONSE = 0x02;
	}
	
	public static final class FIELD_TYPE
    {
        public static final byte TDP_TYPE_CMD				    = 0x01;
        public static final byte TDP_TYPE_ORGINATION_CODE   	= 0x02;
        public static final byte TDP_TYPE_ADDRESS		    	= 0x03;
        public static final byte TDP_TYPE_PORT_ID				= 0x04;
        public static final byte TDP_TYPE_SOFTVER				= 0x05;
        public static final byte TDP_TYPE_MAC					= 0x06;
        public static final byte TDP_TYPE_HOST					= 0x07;
        public static final byte TDP_TYPE_PRODUCT		        = 0x08;
        public static final byte TDP_TYPE_MACHINE_CODE			= 0x09;
        public static final byte TDP_TYPE_REGION_CODE			= 0x0A;
        public static final byte TDP_TYPE_ESSID					= 0x0B;
        public static final byte TDP_TYPE_MNGRPROTOL			= 0x0C;
        public static final byte TDP_TYPE_MNGRPORT				= 0x0D;
        public static final byte TDP_TYPE_WLS_MODE				= 0x0E;
        public static final byte TDP_TYPE_DEVICE_ID				= 0x0F;
        public static final byte TDP_TYPE_CPUFREQMAX            = 0x10;
        public static final byte TDP_TYPE_MEMMAX				= 0x11;
        public static final byte TDP_TYPE_LONGITUDE             = 0x12;
        public static final byte TDP_TYPE_LATITUDE              = 0x13;
        public static final byte TDP_TYPE_LINKTYPE              = 0x14;
        public static final byte TDP_TYPE_ROOT_AP_ESSID         = 0x15;
      	public static final byte TDP_TYPE_ROOT_AP_BSSID         = 0x16;

    }
	
	public static final class UPLINK_TYPE_VALUE
	{
		public static final byte TDMP_UL_WIRED = 0x01;
		public static final byte TDMP_UL_WIRELESS = 0x02;
	}
	
	public static final class ORG_CODE
    {
        public static final int TDP_ORGCODE_TPLINK			= 0x01;
        public static final int TDP_ORGCODE_MAX				= 0x02;
    }
	
	public static final class ADDRESS_TYPE
    {
        public static final byte TDP_ADDRESS_TYPE_IPV4		= 0x01;
        public static final byte TDP_ADDRESS_TYPE_IPV6		= 0x02;
    }
	
	public static final class MNGR_PROTO
    {
        public static final byte TDP_MNGR_PRO_HTTP			= 0x01;
        public static final byte TDP_MNGR_PRO_HTTPS			= 0x02;
    }
	
	public static final class WLS_MODE
    {
        public static final byte TDP_WLS_MODE_AUTO			= (byte)0xFF;
        public static final byte TDP_WLS_MODE_AP			= 0x00;
        public static final byte TDP_WLS_MODE_AP_CLIENT		= 0x01;
        public static final byte TDP_WLS_MODE_REPEATER		= 0x02;
        public static final byte TDP_WLS_MODE_BRIDGE		= 0x03;
    	public static final byte TDP_WLS_MODE_AP_ROUTER		= 0x04;
    	public static final byte TDP_WLS_MODE_APC_ROUTER	= 0x05;
    }
	
	public TdpPacket()
	{
		this.payloadLen = 0;
		this.checkSum = 0;
	}

	public static synchronized int getVersion()
	{
		return TDP_VERSION;
	}

	public static synchronized int getHeaderSize()
	{
		return TDP_HEADER_SIZE;
	}


	public void setSerialNo(int sn)
	{
		serialNo = sn;
	}

	public int getSerialNo()
	{
		return serialNo;
	}

	public byte getMode()
	{
		return mode;
	}

	public void setMode(byte mode)
	{
		this.mode = mode;
	}


	public void setCheckSum(int checksum)
	{
		checkSum = checksum;
	}

	public int getCheckSum()
	{
		return checkSum;
	}

	public void setPayloadLen(short payloadLen)
	{
		this.payloadLen = payloadLen;
	}
	
	public int getPayloadLen()
	{
		return this.payloadLen;
	}
	
	public void setTotalLen(short totalLen)
	{
		this.totalLen = totalLen;
	}
	
	public int getTotalLen()
	{
		return this.totalLen;
	}

	public void addField(TdpField field)
	{
		fieldVector.add(field);
	}

	/**
	 * TdpField does not override equals, so this removes the given object itself, not a field that
	 * merely has the same content.
	 */
	public void removeField(TdpField field)
	{
		fieldVector.remove(field);
	}

	public int getFieldCnt()
	{
		return fieldVector.size();
	}

	/**
	 * Order matters. The buffer is sized first, then the fields and header are written, and the
	 * CRC comes last, so it covers every other byte while bytes 8-11 are still zero. Example: one
	 * field with a 4-byte value gives payloadLen 7 and a 19-byte array.
	 */
	public boolean buildPacket()
	{
		int totalLen = 0;
		// calcTotalLen adds onto payloadLen, so it must start at 0 or a second build would
		// double it.
		this.payloadLen = 0;
		totalLen = calcTotalLen();
		this.data = new byte[totalLen];
		fillPayload();
		fillHeader();
		fillChecksum();
		return true;
	}
	
	/**
	 * Adds three header bytes plus getPayloadLen for each field to payloadLen, then adds the
	 * packet header. Example: fields with 4-byte and 2-byte values give payloadLen 7 + 5 = 12 and
	 * a total of 24.
	 */
	public int calcTotalLen()
	{
		int index = 0;
		int totalLen = 0;
		int fieldCnt = this.getFieldCnt();
		for(index = 0; index < fieldCnt; index++)
		{
			this.payloadLen += fieldVector.get(index).getHdrLen();
			this.payloadLen += fieldVector.get(index).getPayloadLen();
		}
		// payloadLen is a short, so a payload over 32767 bytes wraps negative.
		totalLen = TDP_HEADER_SIZE + this.payloadLen;
		return totalLen;
	}
	
	/**
	 * Writes fields from offset 12, each as a type byte, a 2-byte length and the value, advancing
	 * by 3 plus the value length so the next field starts right after.
	 */
	public void fillPayload()
	{
		int index = 0;
		int fieldCnt = this.getFieldCnt();
		int startPos = TDP_HEADER_SIZE;
		int fieldPldLen = 0;
		byte[] pBuf = new byte[0];
		for(index = 0; index < fieldCnt; index++)
		{
			data[startPos] = fieldVector.get(index).getType();
			startPos++;
			fieldPldLen = fieldVector.get(index).getPayloadLen();
			pBuf = FormatTransfer.htons((short)fieldPldLen);
			System.arraycopy(pBuf, 0, data, startPos, 2);
			startPos += 2;
			pBuf = fieldVector.get(index).getValue();
			System.arraycopy(pBuf, 0, data, startPos, pBuf.length);
			startPos += pBuf.length;
		}
	}
	
	/**
	 * Writes bytes 0-7 only; the four copies touch disjoint ranges, so their order does not
	 * matter.
	 */
	public void fillHeader()
	{
		byte[] bufHeader = this.data;
		byte[] bufValue = new byte[0];
		
		bufValue = new byte[1];
		bufValue[0] = this.version;
		System.arraycopy(bufValue, 0, bufHeader, 0, 1);
		
		bufValue[0] = this.mode;
		System.arraycopy(bufValue, 0, bufHeader, 1, 1);


		bufValue = FormatTransfer.htonl(this.getSerialNo());
		System.arraycopy(bufValue, 0, bufHeader, 4, 4);
		
		bufValue = FormatTransfer.htons(payloadLen);
		System.arraycopy(bufValue, 0, bufHeader, 2, 2);
		
	}
	
	/**
	 * getValue returns the CRC as a long from 0 to 2^32 - 1; the int cast keeps its low 32 bits,
	 * so large CRCs become negative. checkChkSum casts the same way, so both sides compare the
	 * same bit pattern.
	 */
	public boolean fillChecksum()
	{
		CRC32 tool = new CRC32();
		tool.update(this.data);
		this.checkSum = (int)tool.getValue();
		System.arraycopy(FormatTransfer.htonl(this.checkSum), 0, this.data, 8, 4);
		return true;
	}

	public byte[] getBytes()
	{
		return data;
	}

	/**
	 * Stores the reference, not a copy, so resolvePkt's zeroing of bytes 8-11 also changes the
	 * caller's array; read the received CRC from it before resolving.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Rejects buffers shorter than the header, then zeroes the checksum bytes in data before
	 * recomputing.
	 */
	public boolean resolvePkt()
	{
		// A buffer of exactly 12 bytes, a header with no fields, passes this check.
		if(data.length < TDP_HEADER_SIZE)
		{
			TDP_LOGGER.error("Data length not enough");
		       return false;
		}
		zeroChecksum();
		if(false == checkChkSum())
		{
			TDP_LOGGER.error("Check sum not enough");
			return false;
		}
		return true;
	}
	
	/**
	 * Sender and receiver must hash the same bytes: fillChecksum computed its CRC while these four
	 * bytes were zero, so they are cleared before checkChkSum recomputes.
	 */
	public void zeroChecksum()
	{
		data[8] = 0;
		data[9] = 0;
		data[10] = 0;
		data[11] = 0;
	}
	
	/**
	 * Compares against the checkSum field, so setCheckSum must already hold the expected value.
	 */
	public boolean checkChkSum()
	{
		CRC32 tool = new CRC32();
		tool.update(this.data);
        if(this.checkSum == (int)tool.getValue()) 
        {
        	return true;
        }
        return false;
	}
	
}
