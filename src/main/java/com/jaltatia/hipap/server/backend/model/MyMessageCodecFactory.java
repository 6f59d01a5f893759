/*
 * Builds one encoder and one decoder from the given charset and returns the same pair to every
 * session that asks for a codec.
 */
package com.jaltatia.hipap.server.backend.model;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

public class MyMessageCodecFactory implements ProtocolCodecFactory {
	private final MyMessageEncoder encoder;
	private final MyMessageDecoder decoder;

	public MyMessageCodecFactory(Charset charset) {
		encoder = new MyMessageEncoder(charset);
		decoder = new MyMessageDecoder(charset);
	}

	@Override
	public MyMessageEncoder getEncoder(IoSession session) {
		// The same instance serves all sessions, so the encoder must keep no per-session state; it
		// holds only its charset.
		return encoder;
	}

	@Override
	public MyMessageDecoder getDecoder(IoSession session) {
		return decoder;
	}

}
