package com.jaltatia.hipap.server.tdmp.ssh;

import com.jcraft.jsch.ChannelExec;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a file of the device to a local file over the SSH session of an SSHConn ("scp -f" on the
 * device).
 */
public class ScpFrom {
	private static final Logger logger = LoggerFactory.getLogger(ScpFrom.class);
	private final SSHConn sshConn;
	private final String remoteFile;
	private final String localFile;

	public ScpFrom(SSHConn sshConn, String remoteFile, String localFile) {
		this.sshConn = sshConn;
		this.remoteFile = remoteFile;
		this.localFile = localFile;
	}

	/**
	 * @return true when the whole file has arrived
	 */
	public boolean ExecCmd() {
		ChannelExec channel = null;
		try {
			channel = (ChannelExec) sshConn.getSession().openChannel("exec");
			channel.setCommand("scp -f " + remoteFile);
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect();
			out.write(0);
			out.flush();
			// "C<mode> <size> <name>\n"
			String header = readLine(in);
			if (header == null || !header.startsWith("C")) {
				logger.error("scp: " + header);
				return false;
			}
			long size = Long.parseLong(header.split(" ")[1]);
			out.write(0);
			out.flush();
			FileOutputStream fos = new FileOutputStream(localFile);
			try {
				byte[] buf = new byte[4096];
				while (size > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, size));
					if (n < 0) {
						return false;
					}
					fos.write(buf, 0, n);
					size -= n;
				}
			} finally {
				fos.close();
			}
			if (!checkAck(in)) {
				return false;
			}
			out.write(0);
			out.flush();
			return true;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return false;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/**
	 * Reads the one-byte answer of the other side: 0 is OK, 1 or 2 is followed by a message line.
	 */
	static boolean checkAck(InputStream in) throws IOException {
		int b = in.read();
		if (b == 0) {
			return true;
		}
		if (b == 1 || b == 2) {
			logger.error("scp: " + readLine(in));
		}
		return false;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				return null;
			}
			line.write(c);
		}
		return line.toString("UTF-8");
	}
}
