package com.jaltatia.hipap.server.backend.webserver;

import com.jaltatia.hipap.server.backend.webhandler.misc.IndexHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.LoginHandler;
import com.jaltatia.hipap.server.backend.webhandler.misc.SessionHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;

/**
 * The web server: the JSON API, the firmware upload, the log download and the web page, or, as
 * the console daemon, the session list.
 */
public class JettyServer {
	/**
	 * The API paths; SessionHandler dispatches on them.
	 */
	static final List<String> SESSION_TARGETS = Arrays.asList("/device/", "/firmware/", "/user/",
			"/task/", "/trigger/", "/log/", "/misc/", "/download/", "/firmwareupload/");

	/**
	 * LOGIN comes without a credential, so it has a path of its own.
	 */
	static final String LOGIN_TARGET = "/login/";

	private final Server server;

	public JettyServer(int port) {
		server = new Server(port);
	}

	public JettyServer(InetSocketAddress address) {
		server = new Server(address);
	}

	/**
	 * Login and the API paths get a new handler for each request, because the handlers keep the
	 * caller in their fields; every other path is a static file of ./web.
	 */
	public void arrangeHandler() {
		HandlerList handlers = new HandlerList();
		handlers.addHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				if (LOGIN_TARGET.equals(target)) {
					new LoginHandler().handle(target, baseRequest, request, response);
				} else if (SESSION_TARGETS.contains(target)) {
					new SessionHandler().handle(target, baseRequest, request, response);
				}
			}
		});
		handlers.addHandler(new IndexHandler());
		server.setHandler(handlers);
	}

	public void arrangeDaemonHandler() {
		server.setHandler(new ListSessionHandler());
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}
}
