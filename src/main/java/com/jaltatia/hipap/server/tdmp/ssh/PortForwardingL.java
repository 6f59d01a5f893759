/*
 * Sets up and tears down an SSH local port forward over the session held by an SSHConn, using
 * JSch's setPortForwardingL and delPortForwardingL. The SSHConn must already be connected through
 * buildSSHConn before buildPortForward is called, because a null session makes the build fail at
 * once. buildPortForward records the local port that JSch reports, and destroyPortForward later
 * removes the forward by that same port, so the two calls share assignedPort and the isBuilt flag.
 */
package com.jaltatia.hipap.server.tdmp.ssh;

import com.jaltatia.hipap.server.tdmp.pakcet.TdmpEndpoint;
import com.jcraft.jsch.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class PortForwardingL {
    /**
     * Passing 0 as the local port lets JSch choose a free one, which is why assignedPort is read
     * back instead of relying on listenPort.
     */
    public static final int LOCAL_ANY_PORT = 0;
    private int listenPort = 0;
    private int assignedPort = 0;
    private String remoteServer = "";
    private int remotePort = 0;
    private boolean isBuilt = false;
    SSHConn sshConn = null;
    private static final Logger PF_LOGGER = LoggerFactory.getLogger(PortForwardingL.class);


    public PortForwardingL(SSHConn sshConn, int listenPort, String remoteServer, int remotePort)    {
        this.sshConn = sshConn;
        this.listenPort = listenPort;
        this.remoteServer = remoteServer;
        this.remotePort = remotePort;
    }

    public PortForwardingL(SSHConn sshConn)
    {
        this.sshConn = sshConn;
        this.listenPort = LOCAL_ANY_PORT;
        this.remoteServer = "127.0.0.1";
        this.remotePort = TdmpEndpoint.SERVER_OPTION.SERVER_PORT;
    }



    public int getAssignedPort() {
        return assignedPort;
    }

    /**
     * Returns false and clears isBuilt both for a missing session and for any exception thrown
     * while JSch sets up the forward.
     */
    public boolean buildPortForward() {
        try
        {
            Session session = sshConn.getSession();
            if (null == session) {
                PF_LOGGER.error("session is null!");
                return false;
            }
            else {
                PF_LOGGER.debug("setPortForwardingL...");
                assignedPort = session.setPortForwardingL(listenPort, remoteServer, remotePort);
                PF_LOGGER.debug("localhost:" + assignedPort + " -> " + remoteServer + ":" + remotePort);
            }
            isBuilt = true;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        isBuilt = false;
        return false;
    }

    public boolean isBuilt(){
        return isBuilt;
    }

    /**
     * Skips the delete when the session is gone, disconnected or has no local forwards, but always
     * clears isBuilt, so a later buildPortForward starts fresh.
     */
    public void destroyPortForward() {
        try
        {
            PF_LOGGER.debug("delPortForwardingL...");

            Session session = sshConn.getSession();
            if (null != session && session.isConnected() ) {
                if (session.getPortForwardingL() != null) {
                    session.delPortForwardingL(assignedPort);
                }
            }
            PF_LOGGER.debug("delPortForwardingL done!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        isBuilt = false;
    }

}
