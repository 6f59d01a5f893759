/*
 * Splits a per-session byte stream into TDMP packets for a MINA filter chain. Each decode call
 * appends the new bytes to a buffer kept in a session attribute. It then checks the header at the
 * front of that buffer, and waits if the whole packet has not yet arrived. Otherwise it copies
 * header plus payload into a TdmpPacket, resolves it and writes it out. Bytes of an incomplete
 * packet are kept for later calls, while a header or resolve failure discards everything buffered.
 */
package com.jaltatia.hipap.server.tdmp.model;

import com.jaltatia.hipap.server.tdmp.pakcet.TdmpPacket;
import com.jaltatia.hipap.server.tdp.Convert;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdmpProtocalDecoder implements ProtocolDecoder 
{
	/**
	 * Key under which getContext stores the per-session Context.
	 */
	private final AttributeKey CONTEXT = new AttributeKey(getClass(),
			"context");
	private final Charset charset;
	/**
	 * Initial capacity of the scratch buffer decode uses to carry leftover bytes; decode does not
	 * limit packet size with it.
	 */
	private int maxPackLength = 4000;
	private static final Logger TDMP_LOGGER = LoggerFactory.getLogger(TdmpProtocalDecoder.class);

	public TdmpProtocalDecoder() 
	{
		this(Charset.defaultCharset());
	}

	public TdmpProtocalDecoder(Charset charset) 
	{
		this.charset = charset;
	}


	public int getMaxLineLength() 
	{
		return maxPackLength;
	}

	public void setMaxLineLength(int maxLineLength) 
	{
		// Zero or negative values are rejected; the stored value sizes the scratch buffer, which
		// auto-expands beyond it.
		if (maxLineLength <= 0) 
		{
			throw new IllegalArgumentException("maxLineLength: " + maxLineLength);
		}
		maxPackLength = maxLineLength;
	}

	/**
	 * Creates the Context lazily on the first decode for a session, so buffered bytes persist
	 * across calls until dispose removes them.
	 */
	private Context getContext(IoSession session) 
	{
		Context ctx = (Context) session.getAttribute(CONTEXT);
		if (ctx == null) 
		{
			ctx = new Context();
			session.setAttribute(CONTEXT, ctx);
		}
		return ctx;
	}

	/**
	 * Reads the header fields in order from the buffer's position, copying accepted values into
	 * tdmpPkt. It returns false at the first invalid field, leaving the position part-way through
	 * the header, and decode then discards the buffer.
	 */
	private boolean checkTdmpV1Header(IoBuffer buf, TdmpPacket tdmpPkt) 
	{
		short 	opCode	= 0;
		byte 	dir		= 0;			
		int		magicCookie	= 0;
		int		serialNo	= 0;
		int 	checkSum	= 0;
		short	payloadLen	= 0;
		byte	result	= 0;
		
		byte version = buf.get();

		// Versions newer than the one TdmpPacket reports are refused; equal or older ones pass.
		if (TdmpPacket.getVersion() < version) 
		{
			TDMP_LOGGER.error("The packet version not match : "+version);
			return false;
		}
		
		opCode = buf.getShort();
		// Both bounds are exclusive, so the NONE and MAX sentinel values are themselves rejected;
		// the dir check below works the same way.
		if (opCode > TdmpPacket.OPCODE.TDMP_OP_NONE && opCode < TdmpPacket.OPCODE.TDMP_OP_MAX)
		{
			tdmpPkt.setOpCode(opCode);
		}
		else
		{
			TDMP_LOGGER.error("The opCode is out of boundary : "+opCode);
			return false;
		}
		
		dir = buf.get();
		if (dir > TdmpPacket.DIR.TDMP_DIR_NONE && dir < TdmpPacket.DIR.TDMP_DIR_MAX)
		{
			tdmpPkt.setDir(dir);
		}
		else
		{
			TDMP_LOGGER.error("The dir is out of boundary : "+dir);
			return false;
		}		
		
		magicCookie = buf.getInt();
		if (TdmpPacket.getMagicCookie() != magicCookie)
		{
			TDMP_LOGGER.error("The magic cookie not match: "+magicCookie);
			return false;
		}
		
		serialNo = buf.getInt();
		tdmpPkt.setSerialNo(serialNo);
				
		checkSum = buf.getInt();
		tdmpPkt.setCheckSum(checkSum);
		
		payloadLen = buf.getShort();
		// The length is a signed short, so a wire value above 32767 reads as negative and is
		// rejected; zero passes as a header-only packet.
		if (payloadLen < 0)
		{
			TDMP_LOGGER.error("The payload length is out of boundary : "+payloadLen);
			return false;
		}
		tdmpPkt.setPayloadLen(payloadLen);
		// total length = payload + 20-byte header
		tdmpPkt.setTotalLen(payloadLen + TdmpPacket.TDMP_HEADER_SIZE);
		
		result = buf.get();
		tdmpPkt.setResult(result);
		
		tdmpPkt.setHdrCheck(true);
		
		return true;
	}
	

	/**
	 * Called with each chunk read from the session; between calls the session buffer is left in
	 * write mode, its position just after any retained bytes.
	 */
	public void decode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception 
	{
		int packHeadLength = TdmpPacket.TDMP_HEADER_SIZE;		
		TdmpPacket recvPkt = new TdmpPacket();
		Context ctx = getContext(session);
		ctx.append(in);
		IoBuffer ioBuf = ctx.getBuffer();
		byte[] byteBuf = null;
		
		// Switches the accumulated bytes to read mode, from the first retained byte to the last
		// appended one.
		ioBuf.flip();
		
		while (ioBuf.remaining() >= packHeadLength) 
		{
			// Marks the packet start so that reset can rewind after the header check and the
			// header is copied into the packet data along with the payload.
			ioBuf.mark();
			
			if (false == checkTdmpV1Header(ioBuf, recvPkt)) 
			{
				TDMP_LOGGER.debug("checkTdmpHeader false");
				// The stream cannot be resynchronised after a bad header, so all buffered bytes
				// are dropped.
				ioBuf.position(ioBuf.limit());
				break;
			}
			ioBuf.reset();

			//look for the packet end
			if( ioBuf.remaining() <  recvPkt.getTotalLen() )
			{
				// The position is still at the packet start, so the partial packet stays buffered
				// for the next call; with a total length of 120 and 50 bytes remaining, the log
				// shows 70.
				TDMP_LOGGER.debug("Packet not recv completed wait until more" + " [" + (recvPkt.getTotalLen()- ioBuf.remaining())  + "] bytes recvd");
				break;
			}
			
			//packet recv completed, transform to common packet and remove it from iobuf
			byteBuf = new byte[recvPkt.getTotalLen()];
			// Consumes exactly one packet, leaving any following packet's bytes for the next pass
			// of the loop.
			ioBuf.get(byteBuf);
			recvPkt.setData(byteBuf);
			
			TDMP_LOGGER.debug("++++++++++++++++++");
			TDMP_LOGGER.debug("Recv Buf:");
			TDMP_LOGGER.debug(Convert.bytesToHexStringByLen(byteBuf, byteBuf.length));
			
			//Resolve the tdmp packet basic field
			if (false == recvPkt.ResolvePacket()) {
				TDMP_LOGGER.debug("ResolvePacket failed");
				// A packet that fails resolution also discards the rest of the buffer, including
				// any packets after it.
				ioBuf.position(ioBuf.limit());
				break;
			}

			out.write(recvPkt);
			// A fresh packet is needed because the written one goes downstream and the header
			// check fills fields in place.
			recvPkt = new TdmpPacket();
		}
				
		if (ioBuf.hasRemaining()) 
		{
			// Some data remain in input buffer.
			IoBuffer temp = IoBuffer.allocate(maxPackLength).setAutoExpand(true);
			// Copies the unread bytes out, clears the session buffer and writes them back at its
			// start, so the next append lands right after them; 30 leftover bytes leave the
			// position at 30.
			temp.put(ioBuf);
			temp.flip();
			ioBuf.clear();
			ioBuf.put(temp);
		} 
		else 
		{
			// Everything was consumed or discarded, so the next call starts from an empty buffer.
			ioBuf.clear();
		}
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception 
	{
	}

	public void dispose(IoSession session) throws Exception 
	{
		// Drops the session's Context together with any partial packet it still holds.
		Context ctx = (Context) session.getAttribute(CONTEXT);
		if (ctx != null) 
		{
			session.removeAttribute(CONTEXT);
		}
	}

	/**
	 * Per-session state holding the byte buffer that decode accumulates into.
	 */
	private class Context 
	{
		private final CharsetDecoder decoder;
		private IoBuffer buf;
		private int matchCount = 0;
		private int overflowPosition = 0;

		private Context() 
		{
			decoder = charset.newDecoder();
			// Starts at 3000 bytes and grows on demand, so larger packets still fit.
			buf = IoBuffer.allocate(3000).setAutoExpand(true);
			
		}

		public CharsetDecoder getDecoder() 
		{
			return decoder;
		}

		public IoBuffer getBuffer() 
		{
			return buf;
		}

		public int getOverflowPosition() 
		{
			return overflowPosition;
		}

		public int getMatchCount() 
		{
			return matchCount;
		}

		public void setMatchCount(int matchCount) 
		{
			this.matchCount = matchCount;
		}

		public void reset() 
		{
			overflowPosition = 0;
			matchCount = 0;
			decoder.reset();
		}

		public void append(IoBuffer in) 
		{
			// Copies all remaining bytes of in at the buffer's current position, which decode
			// leaves at the end of the retained data.
			getBuffer().put(in);
		}
	}
}
