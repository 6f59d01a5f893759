/*
 * Client-side MINA handler that ends the program after one exchange. A received message, an idle
 * timeout or an error each prints to standard output and closes the session, and closing triggers
 * sessionClosed.
 */
package com.jaltatia.hipap.server.backend.mina;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Prints the console server's answer and ends the client.
 */
public class MinaClientHandler extends IoHandlerAdapter {

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		System.out.println(message);
		session.closeNow();
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		System.out.println("No answer from the server");
		session.closeNow();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		System.out.println(cause);
		session.closeNow();
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Every path ends here with exit status 0, whether the server answered, stayed silent or
		// raised an exception.
		System.exit(0);
	}
}
