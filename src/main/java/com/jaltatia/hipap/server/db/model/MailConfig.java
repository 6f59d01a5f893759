/*
 * Maps the MAILCONFIG table, which holds outgoing mail settings: server address, port, login, SSL
 * flag, authentication type, refresh and access tokens, a Gmail account and a validity flag. Six
 * string values pass through the AES helper: each setter stores the encrypted form and each getter
 * returns the decrypted form. The fields therefore normally hold encrypted text, while callers see
 * plain text. The port, SSL flag, auth type and validity flag are stored as given.
 */
package com.jaltatia.hipap.server.db.model;

import com.jaltatia.hipap.server.backend.util.AES;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "MAILCONFIG")
public class MailConfig implements Serializable {
	/**
	 * Fixed serialization version; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5134850001616730663L;
	/**
	 * Every new instance starts with ID 1, and no setter exists, so only Hibernate changes the
	 * key.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "MAILCONFIGID", nullable = false)
	private Long mailConfigID = 1L;

	@Column(name = "MAILSERVER_ADDR", length = 512)
	private String mailServerAddr;

	@Column(name = "MAILSERVER_PORT")
	private int mailServerPort;

	@Column(name = "MAILSERVER_USERNAME", length = 512)
	private String mailServerUsername;

	@Column(name = "MAILSERVER_PASSWORD", length = 512)
	private String mailServerPassword;

	/**
	 * An Integer rather than a boolean, so a row may hold null; no meaning for its values is
	 * defined in this class.
	 */
	@Column(name = "MAILSSL_ENABLE")
	private Integer mailSSLEnable;

	@Column(name = "AUTH_TYPE")
	private String authType;

	@Column(name = "REFRESH_TOKEN", length = 512)
	private String refreshToken;

	@Column(name = "ACCESS_TOKEN", length = 512)
	private String accessToken;

	@Column(name = "GMAIL_ACCOUNT", length = 512)
	private String gmailAccount;
	
	@Column(name = "GMAIL_IS_VALID")
	private Integer gmailIsValid;

	public Long getMailConfigID() {
		return mailConfigID;
	}

	/**
	 * Stores the encrypted form; if the AES helper throws, the value is stored as given, and the
	 * matching getter returns a value it cannot decrypt unchanged.
	 */
	public void setMailServerAddr(String mailServerAddr) {
		try {
			this.mailServerAddr = new AES().encrypt(mailServerAddr);
		} catch (Exception e) {
			this.mailServerAddr = mailServerAddr;
		}
	}

	/**
	 * Decrypts on every call with a new AES helper; if decryption throws, the raw stored value
	 * comes back, so a value the setter stored unencrypted still reads back.
	 */
	public String getMailServerAddr() {
		try {
			return new AES().decrypt(mailServerAddr);
		} catch (Exception e) {
			return mailServerAddr;
		}
	}

	public void setMailServerPort(int mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public int getMailServerPort() {
		return mailServerPort;
	}

	public void setMailServerUsername(String mailServerUsername) {
		try {
			this.mailServerUsername = new AES().encrypt(mailServerUsername);
		} catch (Exception e) {
			this.mailServerUsername = mailServerUsername;
		}
	}

	public String getMailServerUsername() {
		try {
			return new AES().decrypt(mailServerUsername);
		} catch (Exception e) {
			return mailServerUsername;
		}
	}

	/**
	 * Follows the same encrypt-or-store pattern as setMailServerAddr; the getter below returns the
	 * decrypted text, not what the column holds.
	 */
	public void setMailServerPassword(String mailServerPassword) {
		try {
			this.mailServerPassword = new AES().encrypt(mailServerPassword);
		} catch (Exception e) {
			this.mailServerPassword = mailServerPassword;
		}
	}

	public String getMailServerPassword() {
		try {
			return new AES().decrypt(mailServerPassword);
		} catch (Exception e) {
			return mailServerPassword;
		}
	}

	public void setMailSSLEnable(Integer mailSSLEnable) {
		this.mailSSLEnable = mailSSLEnable;
	}

	public Integer getMailSSLEnable() {
		return mailSSLEnable;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getAuthType() {
		return authType;
	}

	public void setRefreshToken(String refreshToken) {
		try {
			this.refreshToken = new AES().encrypt(refreshToken);
		} catch (Exception e) {
			this.refreshToken = refreshToken;
		}
	}

	public String getRefreshToken() {
		try {
			return new AES().decrypt(refreshToken);
		} catch (Exception e) {
			return refreshToken;
		}
	}

	public void setAccessToken(String accessToken) {
		try {
			this.accessToken = new AES().encrypt(accessToken);
		} catch (Exception e) {
			this.accessToken = accessToken;
		}
	}

	public String getAccessToken() {
		try {
			return new AES().decrypt(accessToken);
		} catch (Exception e) {
			return accessToken;
		}
	}

	public void setGmailAccount(String gmailAccount) {
		try {
			this.gmailAccount = new AES().encrypt(gmailAccount);
		} catch (Exception e) {
			this.gmailAccount = gmailAccount;
		}
	}

	public String getGmailAccount() {
		try {
			return new AES().decrypt(gmailAccount);
		} catch (Exception e) {
			return gmailAccount;
		}
	}

	public void setGmailIsValid(Integer gmailIsValid) {
		this.gmailIsValid = gmailIsValid;
	}

	public Integer getGmailIsValid() {
		return gmailIsValid;
	}
}
