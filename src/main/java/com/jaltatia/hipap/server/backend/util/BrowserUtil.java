/*
 * Opens a URL in a browser. It goes through java.awt.Desktop when that supports browsing, and
 * otherwise starts xdg-open. Any failure, including a malformed URL, is only logged, never thrown.
 */
package com.jaltatia.hipap.server.backend.util;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a page in the desktop's web browser.
 */
public class BrowserUtil {
	private static final Logger logger = LoggerFactory.getLogger(BrowserUtil.class);

	public static void open(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				// The process is started without waiting for it, so the call returns at once and
				// xdg-open's own errors never reach the log.
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (Exception e) {
			logger.error(ExceptionUtil.getException(e));
		}
	}
}
