/*
 * Runs the sending side of scp against "scp -t" on the device. It waits for the device's first
 * zero byte, then sends a C header with mode 0644, the file length and its base name, then streams
 * the file content and a closing zero byte. After each step it waits for the device's answer. A
 * nonzero answer or any exception makes the call return false, and the exec channel is
 * disconnected in every case.
 */
package com.jaltatia.hipap.server.tdmp.ssh;

import com.jcraft.jsch.ChannelExec;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a local file to the device over the SSH session of an SSHConn ("scp -t" on the device).
 */
public class ScpTo {
	private static final Logger logger = LoggerFactory.getLogger(ScpTo.class);
	private final SSHConn sshConn;
	private final String localFile;
	private final String remoteFile;

	public ScpTo(SSHConn sshConn, String localFile, String remoteFile) {
		this.sshConn = sshConn;
		this.localFile = localFile;
		this.remoteFile = remoteFile;
	}

	/**
	 * @return true when the device has taken the whole file
	 */
	public boolean ExecCmd() {
		ChannelExec channel = null;
		try {
			File file = new File(localFile);
			channel = (ChannelExec) sshConn.getSession().openChannel("exec");
			channel.setCommand("scp -t " + remoteFile);
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect();
			if (!ScpFrom.checkAck(in)) {
				return false;
			}
			// Example: a local /tmp/fw.bin of 1024 bytes gives the header "C0644 1024 fw.bin\n",
			// with only the base name of the local path.
			out.write(("C0644 " + file.length() + " " + file.getName() + "\n").getBytes("UTF-8"));
			out.flush();
			if (!ScpFrom.checkAck(in)) {
				return false;
			}
			Files.copy(file.toPath(), out);
			// The zero byte after the content marks the end of the file; the acknowledgement read
			// next is the device's answer to the whole transfer.
			out.write(0);
			out.flush();
			boolean ok = ScpFrom.checkAck(in);
			out.close();
			return ok;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return false;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}
}
