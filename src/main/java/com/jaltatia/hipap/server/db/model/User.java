package com.jaltatia.hipap.server.db.model;

import com.jaltatia.hipap.server.backend.util.AES;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

/**
 * An account of the web API in the USERS table. Email and telephone are kept AES-encrypted like
 * the MailConfig fields; the password holds a BCrypt hash (or a legacy value that the first login
 * turns into one). The credential belongs to the session only and is not stored.
 */
@Entity
@Table(name = "USERS")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "USERID", nullable = false)
	private Long userID;

	@Column(name = "USERNAME", length = 64, nullable = false, unique = true)
	private String username;

	@Column(name = "PASSWORD", length = 512)
	private String password;

	@Column(name = "EMAIL", length = 512)
	private String email;

	@Column(name = "TELEPHONE", length = 512)
	private String telephone;

	@Column(name = "NOTE", length = 1024)
	private String note;

	@Column(name = "ROLE", length = 20)
	@Enumerated(EnumType.STRING)
	private Role role;

	@Column(name = "LOGINED")
	private boolean logined;

	@Column(name = "USERIP", length = 64)
	private String userIP;

	@Column(name = "USERPORT", length = 16)
	private String userPort;

	@Transient
	private String credential;

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Stores the AES-encrypted value; the plain one if encryption fails.
	 */
	public void setEmail(String email) {
		try {
			this.email = new AES().encrypt(email);
		} catch (Exception e) {
			this.email = email;
		}
	}

	/**
	 * The decrypted value; a stored value that does not decrypt is returned as it is.
	 */
	public String getEmail() {
		try {
			return new AES().decrypt(email);
		} catch (Exception e) {
			return email;
		}
	}

	public void setTelephone(String telephone) {
		try {
			this.telephone = new AES().encrypt(telephone);
		} catch (Exception e) {
			this.telephone = telephone;
		}
	}

	public String getTelephone() {
		try {
			return new AES().decrypt(telephone);
		} catch (Exception e) {
			return telephone;
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public boolean isLogined() {
		return logined;
	}

	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	public String getUserIP() {
		return userIP;
	}

	public void setUserIP(String userIP) {
		this.userIP = userIP;
	}

	public String getUserPort() {
		return userPort;
	}

	public void setUserPort(String userPort) {
		this.userPort = userPort;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}
}
