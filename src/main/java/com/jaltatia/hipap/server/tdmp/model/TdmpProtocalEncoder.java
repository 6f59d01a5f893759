/*
 * Serialises outgoing TdmpPacket messages for MINA. Each packet's getBytes output is copied into a
 * new buffer sized to fit, flipped for reading and passed on to be written. A null message is
 * logged and nothing is written.
 */
package com.jaltatia.hipap.server.tdmp.model;

import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket;
import com.jaltatia.hipap.server.tdp.Convert;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdmpProtocalEncoder extends ProtocolEncoderAdapter 
{
	private static final Logger TDMP_LOGGER = LoggerFactory.getLogger(TdmpProtocalEncoder.class);
	
	private final Charset charset;

	/**
	 * Creates a new instance of the encoder
	 */
	public TdmpProtocalEncoder(Charset charset) 
	{
		this.charset = charset;
	}

	/**
	 * {@inheritDoc}
	 */
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
		// Any message that is not a TdmpPacket fails this cast with a ClassCastException.
		TdmpPacket tdmpPacket = (TdmpPacket) message;
		byte[] tdmpBuf = null;
		IoBuffer ioBuf = null;
				
		if (null == tdmpPacket)
		{
			TDMP_LOGGER.error("Null Packet!");
			return;
		}
				
		tdmpBuf = tdmpPacket.getBytes();
		ioBuf = IoBuffer.allocate(tdmpBuf.length);
		ioBuf.setAutoExpand(true);
		ioBuf.put(tdmpBuf);

		// The flip sets the limit to the written length and the position to zero, so the whole
		// packet is sent.
		ioBuf.flip();
		
		TDMP_LOGGER.debug("Writing buffer:\r\n" + "[" + Convert.bytesToHexString(tdmpBuf) + "]");

		out.write(ioBuf);
	}
}
