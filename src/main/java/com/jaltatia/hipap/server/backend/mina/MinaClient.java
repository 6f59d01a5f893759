package com.jaltatia.hipap.server.backend.mina;

import com.jaltatia.hipap.server.backend.util.ThreadUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/** 
 * Class for starting the Mina reqest client 
 * 
 */ 
public class MinaClient {
	private static final int TIMEOUT = 5;
	// longer than the server's wait for the start result (CheckServerStartStatusHandler)
	private static int idleTime = 15;
	private static String portConfigFilePath = "./conf/setting/me.properties";
	
    public static void main(String[] args) { 
    	IoSession session = null;
    	JSONObject requestJso = null;
    	
    	try {
    		requestJso = prepareRequest(args);
    	} catch (Exception e) {
    		System.out.println("Invalid arguments");
    		return;
    	}
    	
    	session = tryConnection();

		if (session == null) {
			System.out.println("Failed to fetch server status");
			// the connectors of the failed tries would keep the client running
			System.exit(1);
		}
		
		sendRequest(session, requestJso);
    }
    
    /**
     * Try to check the following arugment and check if they exist and are valid.
     * All allowed arguments: 
     * list
     * kick <SESSION>
     * start_status
     * shutdown
     * port <PORT>
     * 
     * @param args
     * @return
     * @throws Exception
     */
    private static JSONObject prepareRequest(String[] args) throws Exception {
    	JSONObject jso = new JSONObject();
    	
    	if (args[0].equals("list")) {
    		jso.put("request", BackendRequest.LIST_USER);
    	}
    	else if (args[0].equals("kick")) {
    		String session2kill = args[1];
    		jso.put("request", BackendRequest.KICK_USER);
    		jso.put("session", session2kill);
    	}
    	else if (args[0].equals("start_status")) {
    		jso.put("request", BackendRequest.START_STATUS);
    	}
    	else if (args[0].equals("shutdown")) {
    		jso.put("request", BackendRequest.SHUTDOWN);
    	}
    	else if (args[0].equals("port")) {
    		String port = args[1];
    		setServerPort(port);
    		System.exit(0);
    	}
    	else {
    		throw new Exception("Invalid arguments");
    	}
    
    	return jso;
    }
    
    /**
     * Try to set the new listening port of the Web server
     * @param port
     */
    private static void setServerPort(String port) {
		int portInt;
		try {
			portInt = Integer.parseInt(port);
		} catch (Exception e) {
			printInvalidPort();
			return;
		}
		
		if (!(1025 <= portInt && portInt <= 65535)) {
			printInvalidPort();
			return;
		}
		
		BufferedInputStream input = null;
		FileOutputStream fos = null;
		try {
			Properties setting_prop = new Properties();
			
			File configFile = new File(portConfigFilePath);
			if (!configFile.exists() || configFile.length() <= 0) {
				return;
			}
			input = new BufferedInputStream(new FileInputStream(configFile));
			setting_prop.load(input);
			input.close();
			
			if (setting_prop.containsKey("port")) 
				setting_prop.setProperty("port", "" + portInt);
			else {
				return;
			}
			
			fos = new FileOutputStream(portConfigFilePath);
			setting_prop.store(fos, "");
			fos.close(); 
			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (input != null)
					input.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Print message that informs user about wrong port settings
     */
    private static void printInvalidPort() {
    	System.out.println("Invaid port");
    }

	/**
	 * Try to connect to the Mina server.
	 * 
	 * @return
	 */
	private static IoSession tryConnection() {
		// Try to connect to the server
		for (int i=0; i<TIMEOUT; i++) {
			try {
				return bootstrap();
			} catch (Exception e) {
				// Report failure to find the server if the client could not 
				// connect to the server after TIMEOUT trials.
				ThreadUtil.sleep(1000);
			}
		}
		
		return null;
	}
	
	
	private static void sendRequest(IoSession session, JSONObject jso) {
		session.write(jso);
	}
    
    /** 
     * Connect to the local server which handles JSON format requests
     * 
     * @return
     */ 
    private static IoSession bootstrap() { 
        SocketConnector connector = new NioSocketConnector(); 
        connector.setConnectTimeoutMillis(2000); 
        connector.getSessionConfig().setBothIdleTime(idleTime); 
        connector.getSessionConfig().setSoLinger(0);
        
        DefaultIoFilterChainBuilder filterChain = connector.getFilterChain(); 
        
        ObjectSerializationCodecFactory oscf = new ObjectSerializationCodecFactory(); 
        oscf.setDecoderMaxObjectSize(8*1024*1024);
        filterChain.addLast("codec", new ProtocolCodecFilter(oscf)); 
        
        connector.setHandler(new MinaClientHandler()); 
        ConnectFuture future = connector.connect(new InetSocketAddress("127.0.0.1", MinaServer.serverPort)); 
        
        future.awaitUninterruptibly(); 
        return future.getSession();
    } 
}
