package com.jaltatia.hipap.server.tdmp.ssh;

import com.jcraft.jsch.UserInfo;

/**
 * Password login for JSch without a person to ask: the password is set beforehand and an unknown
 * host key of a device is accepted.
 */
public class SshUserInfo implements UserInfo {
	private String password;

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean promptPassword(String message) {
		return true;
	}

	@Override
	public String getPassphrase() {
		return null;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return false;
	}

	@Override
	public boolean promptYesNo(String message) {
		return true;
	}

	@Override
	public void showMessage(String message) {
	}
}
