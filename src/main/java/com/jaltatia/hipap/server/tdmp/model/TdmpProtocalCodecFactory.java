/*
 * Builds one encoder and one decoder for the given charset in the constructor and returns that
 * same pair for every session that asks. Any session using this factory therefore shares both
 * codec objects.
 */
package com.jaltatia.hipap.server.tdmp.model;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The TDMP codec of the MINA connection to a device: TdmpPacket objects out, TdmpPacket objects in.
 */
public class TdmpProtocalCodecFactory implements ProtocolCodecFactory 
{
	/**
	 * Both are final and set only in the constructor, so the charset passed there holds for all
	 * later sessions.
	 */
	private final TdmpProtocalEncoder encoder;
	private final TdmpProtocalDecoder decoder;

	public TdmpProtocalCodecFactory(Charset charset) 
	{
		encoder = new TdmpProtocalEncoder(charset);
		decoder = new TdmpProtocalDecoder(charset);
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception 
	{
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception 
	{
		return decoder;
	}
}
