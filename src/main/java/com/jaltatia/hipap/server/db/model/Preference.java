/*
 * Holds the application's settings as one entity in the PREFERENCE table: server and web ports
 * with their enable flags, mail server connection values, an auth type with refresh and access
 * tokens and an account name, a refresh delay, and startup and tray flags. Field initializers give
 * a new instance its defaults. Because the mapping annotations sit on fields, Hibernate writes
 * loaded values straight into the fields without calling the setters. Each accessor only reads or
 * writes its field, with no checks.
 */
package com.jaltatia.hipap.server.db.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "PREFERENCE")
public class Preference implements Serializable {
    /**
     * The increment strategy has Hibernate read the highest PREFERENCEID once and then hand out
     * the following numbers from memory.
     */
    @GenericGenerator(name="generator", strategy="increment")
    @Id @GeneratedValue(generator="generator")
    @Column(name = "PREFERENCEID", nullable = false)
    private Long preferenceID;

    /**
     * This and the other int and boolean columns map to primitives, so a NULL in such a column
     * cannot be loaded into the field; Integer is used where null must be allowed.
     */
    @Column(name = "SERVER_BG_ENABLE")
    private boolean server_bg_enable = true;

    /**
     * Defaults such as 9321 here, 9943 for the secure port, 80 and 443 for the web ports and 25
     * for mail apply only to objects built with new; a loaded row replaces them.
     */
    @Column(name = "SERVER_PORT")
    private int server_port = 9321;

    @Column(name = "SERVER_SECURE_PORT")
    private int server_secure_port = 9943;

    @Column(name = "REFRESH_DELAY_TIME")
    private int refresh_delay_time = 10;

    @Column(name = "WEBSERVER_ENABLE")
    private boolean webserver_enable = false;

    @Column(name = "WEBSERVER_PORT")
    private int webserver_port = 80;

    @Column(name = "WEBSSL_ENABLE")
    private boolean webssl_enable = false;

    @Column(name = "WEBSSL_PORT")
    private int webssl_port = 443;

    @Column(name = "MAILSERVER_ADDR")
    private String mailserver_addr = "";

    @Column(name = "MAILSERVER_PORT")
    private int mailserver_port = 25;

    @Column(name = "MAILSERVER_USERNAME")
    private String mailserver_username = "";

    @Column(name = "MAILSERVER_PASSWORD")
    private String mailserver_password = "";

    /**
     * Unlike the primitive flags, this field and auth_type are Integer, so they have no default
     * and stay null until they are set or loaded.
     */
    @Column(name = "MAILSSL_ENABLE")
    private Integer mailssl_enable;

    @Column(name = "AUTH_TYPE")
    private Integer auth_type;

    @Column(name = "REFRESH_TOKEN")
    private String refresh_token;

    @Column(name = "ACCESS_TOKEN")
    private String access_token;

    @Column(name = "GMAIL_ACCOUNT")
    private String gmail_account;

    @Column(name = "START_ON_BOOT")
    private boolean start_on_boot = false;

    @Column(name = "START_TO_TRAY")
    private boolean start_to_tray = false;

    @Column(name = "EXIT_TO_TRAY")
    private boolean exit_to_tray = false;

    /**
     * Hibernate needs this no-argument constructor to create instances when it loads rows.
     */
    public Preference() {
        super();
    }

    public Long getPreferenceID() {
        return preferenceID;
    }

    public void setPreferenceID(Long preferenceID) {
        this.preferenceID = preferenceID;
    }

    public boolean isServer_bg_enable() {
        return server_bg_enable;
    }

    public void setServer_bg_enable(boolean serverBgEnable) {
        server_bg_enable = serverBgEnable;
    }

    public boolean isWebserver_enable() {
        return webserver_enable;
    }

    public void setWebserver_enable(boolean webserverEnable) {
        webserver_enable = webserverEnable;
    }

    public int getWebserver_port() {
        return webserver_port;
    }

    public void setWebserver_port(int webserverPort) {
        webserver_port = webserverPort;
    }

    public boolean isWebssl_enable() {
        return webssl_enable;
    }

    public void setWebssl_enable(boolean websslEnable) {
        webssl_enable = websslEnable;
    }

    public int getWebssl_port() {
        return webssl_port;
    }

    public void setWebssl_port(int websslPort) {
        webssl_port = websslPort;
    }

    public String getMailserver_addr() {
        return mailserver_addr;
    }

    public void setMailserver_addr(String mailserverAddr) {
        mailserver_addr = mailserverAddr;
    }

    public int getMailserver_port() {
        return mailserver_port;
    }

    public void setMailserver_port(int mailserverPort) {
        mailserver_port = mailserverPort;
    }

    public boolean isStart_on_boot() {
        return start_on_boot;
    }

    public void setStart_on_boot(boolean startOnBoot) {
        start_on_boot = startOnBoot;
    }

    public boolean isStart_to_tray() {
        return start_to_tray;
    }

    public void setStart_to_tray(boolean startToTray) {
        start_to_tray = startToTray;
    }

    public boolean isExit_to_tray() {
        return exit_to_tray;
    }

    public void setExit_to_tray(boolean exitToTray) {
        exit_to_tray = exitToTray;
    }

    public int getServer_port() {
        return server_port;
    }

    /**
     * Accepts any int; nothing here limits the value to the 0 to 65535 port range.
     */
    public void setServer_port(int serverPort) {
        server_port = serverPort;
    }

    public int getServer_secure_port() {
        return server_secure_port;
    }

    public void setServer_secure_port(int serverSecurePort) {
        server_secure_port = serverSecurePort;
    }

    public int getRefresh_delay_time() {
        return refresh_delay_time;
    }

    /**
     * Accepts any int, including zero or a negative value; no range is enforced here.
     */
    public void setRefresh_delay_time(int refreshDelayTime) {
        refresh_delay_time = refreshDelayTime;
    }

    public String getMailserver_username() {
        return mailserver_username;
    }

    public void setMailserver_username(String mailserverUsername) {
        mailserver_username = mailserverUsername;
    }

    public String getMailserver_password() {
        return mailserver_password;
    }

    public void setMailserver_password(String mailserverPassword) {
        mailserver_password = mailserverPassword;
    }

    public void setMailssl_enable(Integer mailssl_enable) {
        this.mailssl_enable = mailssl_enable;
    }

    /**
     * Returns null when nothing was stored, so unboxing the result to int throws
     * NullPointerException.
     */
    public Integer getMailssl_enable() {
        return mailssl_enable;
    }

    public void setAuth_type(Integer auth_type) {
        this.auth_type = auth_type;
    }

    public Integer getAuth_type() {
        return auth_type;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setGmail_account(String gmail_account) {
        this.gmail_account = gmail_account;
    }

    public String getGmail_account() {
        return gmail_account;
    }
}
