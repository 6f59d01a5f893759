/*
 * Holds one JSch session to an SSH server, authenticated by user name and password, and exposes it
 * to PortForwardingL through getSession. buildSSHConn must run first: until then getSession
 * returns null, and destroySSHConn disconnects only a session that was created.
 */
package com.jaltatia.hipap.server.tdmp.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class SSHConn {
    JSch jsch = null;
    Session session = null;
    String sshServer = "";
    int sshPort = 0;
    String userName = "";
    String password = "";
    private static final Logger SSH_LOGGER = LoggerFactory.getLogger(SSHConn.class);


    public SSHConn(String userName, String password, String sshServer, int sshPort)
    {
        this.sshServer = sshServer;
        this.sshPort = sshPort;
        this.userName = userName;
        this.password = password;
    }

    public SSHConn(String userName, String password, String sshServer)
    {
        this.sshServer = sshServer;
        // The three-argument constructor defaults to the standard SSH port 22.
        sshPort = 22;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Each call replaces jsch and session with new objects.
     */
    public SSHStatus buildSSHConn()
    {
        try
        {
            SSH_LOGGER.info("New Jsch...");
            jsch = new JSch();
            SSH_LOGGER.info("Build session...");
            session = jsch.getSession(userName, sshServer, sshPort);
            SSH_LOGGER.info("New Userinfo and set password.");
            SshUserInfo ui = new SshUserInfo();
            ui.setPassword(password);
            session.setUserInfo(ui);
            SSH_LOGGER.info("Session connect to the server [" + sshServer + ":" + sshPort + "]");
            session.connect();
            return SSHStatus.OK;
        }
        catch (JSchException e)
        {
            // A JSchException whose message is "Auth fail", in any letter case, maps to
            // INVALID_CREDENTIAL; every other JSchException is printed and yields ERROR, while
            // other exception types are not caught here.
            if( e.getMessage().equalsIgnoreCase("Auth fail") )
            {
                return SSHStatus.INVALID_CREDENTIAL;
            }
            e.printStackTrace();
        }

        return SSHStatus.ERROR;
    }

    public void destroySSHConn()
    {
        if (null != session)
        {
            session.disconnect();
        }
    }

    public Session getSession()
    {
        return session;
    }


}
