/*
 * Writes each outgoing MyMessagePack as one flipped MINA buffer: the version, then the flag, then
 * getLength() as a four-byte int, then the content bytes when present.
 */
package com.jaltatia.hipap.server.backend.model;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import com.jaltatia.hipap.shareobject.MyMessagePack;

public class MyMessageEncoder extends ProtocolEncoderAdapter {

	private final Charset charset;

	public MyMessageEncoder(Charset charset) {
		this.charset = charset;
	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		MyMessagePack value = (MyMessagePack) message;
		// getLength() only sizes the first allocation; auto-expand lets the header plus content
		// grow past it.
		IoBuffer buf = IoBuffer.allocate(value.getLength());
		buf.setAutoExpand(true);
		buf.put(value.getVersion());
		buf.put(value.getFlag());
		buf.putInt(value.getLength());
		if (value.getContent() != null) {
			buf.put(value.getContent());
		}
		// Flip so the buffer is read from position zero up to the last byte written.
		buf.flip();
		out.write(buf);
	}

	public void dispose() throws Exception {

	}

}
