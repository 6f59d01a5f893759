package com.jaltatia.hipap.server.backend.mina;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/** 
 * A server which is used to handle JSON format request 
 * 
 */ 
public class MinaServer {
	private static int bufferSize = 1024;
	// longer than the server's wait for the start result (CheckServerStartStatusHandler)
	private static int idleTime = 15;
	/**
	 * Also read by the client to connect, so both sides share this port.
	 */
	public static int serverPort = 51515;
	
    public static void bootstrap() {
    	// One I/O processor more than the number of CPUs.
    	NioSocketAcceptor acceptor = new NioSocketAcceptor(Runtime.getRuntime().availableProcessors() + 1);
        acceptor.setHandler(new MinaServerHandler());
        
        ObjectSerializationCodecFactory oscf = new ObjectSerializationCodecFactory(); 
        // Serialized objects larger than 8 MiB are rejected by the decoder.
        oscf.setDecoderMaxObjectSize(8*1024*1024);
        // the decoder takes only the classes it is told: those of the client's JSONObject requests
        oscf.accept("net.sf.json.JSONObject", "org.apache.commons.collections.map.ListOrderedMap",
                "java.util.ArrayList", "java.util.HashMap");
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(oscf));
        // Added after the codec, so decoded messages reach the handler on this pool, and a slow
        // handler such as the start-status check does not hold the I/O threads.
        acceptor.getFilterChain().addLast("exceutor", new ExecutorFilter(Executors.newCachedThreadPool()));
        
        acceptor.setReuseAddress(true);
		acceptor.setBacklog(10240);
		acceptor.getSessionConfig().setReuseAddress(true);
		acceptor.getSessionConfig().setReadBufferSize(bufferSize);
		acceptor.getSessionConfig().setReceiveBufferSize(bufferSize);
		acceptor.getSessionConfig().setTcpNoDelay(true);
		
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
        
        try {
			acceptor.bind(new InetSocketAddress("127.0.0.1", serverPort));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    }
}
