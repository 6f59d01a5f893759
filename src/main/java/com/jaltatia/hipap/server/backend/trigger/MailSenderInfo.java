/*
 * Process-wide mutable mail settings, reached through getInstance. The stored configuration and
 * the next message's receiver, subject and text are all set on one shared instance and read back
 * when a mail is sent. getInstance and shutdown lock the class, but the accessors don't, so
 * senders running at the same time share and overwrite the same fields. shutdown only drops the
 * static reference; code still holding the old object keeps using its values.
 */
package com.jaltatia.hipap.server.backend.trigger;

/**
 * The mail settings that MailJob sends with: the server and its login, set from the stored mail
 * configuration, and the receiver, subject and text of the next mail, set when a rule fires.
 */
public class MailSenderInfo {
	private static MailSenderInfo mailSenderInfo;

	private String mailServerHost;
	/**
	 * Holds the SMTP port as text, 25 unless the configuration sets another.
	 */
	private String mailServerPort = "25";
	private String fromAddress;
	private String toAddress;
	private String userName;
	private String password;
	/**
	 * While false, MailJob sends without logging in and ignores the user name, password and
	 * tokens.
	 */
	private boolean validate = false;
	private boolean serverOK = false;
	/**
	 * MailJob turns SSL on only for the value 1; 0, null and any other number leave it off.
	 */
	private Integer mailssl_enable = 0;
	/**
	 * MailJob compares this with "gmail". Any other value, including this default, logs in with
	 * userName and password.
	 */
	private String authType = "default";
	private String refreshToken;
	private String accessToken;
	private String gmailAccount;
	private String subject;
	private String content;

	/**
	 * Created lazily on first use. The lock makes two first callers get the same object.
	 */
	public static synchronized MailSenderInfo getInstance() {
		if (mailSenderInfo == null) {
			mailSenderInfo = new MailSenderInfo();
		}
		return mailSenderInfo;
	}

	/**
	 * Drops the settings; the next getInstance starts empty.
	 */
	public void shutdown() {
		// Locks the class like getInstance, so a concurrent getInstance sees either the old
		// instance or null, and then builds a fresh one with the defaults above.
		synchronized (MailSenderInfo.class) {
			mailSenderInfo = null;
		}
	}

	public String getMailServerHost() {
		return mailServerHost;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isServerOK() {
		return serverOK;
	}

	public void setServerOK(boolean serverOK) {
		this.serverOK = serverOK;
	}

	public Integer getMailssl_enable() {
		return mailssl_enable;
	}

	public void setMailssl_enable(Integer mailssl_enable) {
		this.mailssl_enable = mailssl_enable;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getGmailAccount() {
		return gmailAccount;
	}

	public void setGmailAccount(String gmailAccount) {
		this.gmailAccount = gmailAccount;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
