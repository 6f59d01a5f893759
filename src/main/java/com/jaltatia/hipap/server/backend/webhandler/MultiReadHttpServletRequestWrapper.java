package com.jaltatia.hipap.server.backend.webhandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body can be read more than once: the body is read once on first use and every
 * getInputStream or getReader starts again at its beginning.
 */
public class MultiReadHttpServletRequestWrapper extends HttpServletRequestWrapper {
	private byte[] body;

	public MultiReadHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		if (body == null) {
			body = super.getInputStream().readAllBytes();
		}
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String enc = getCharacterEncoding();
		return new BufferedReader(new InputStreamReader(getInputStream(), enc == null ? "UTF-8" : enc));
	}
}
