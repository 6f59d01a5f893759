/*
 * Starts a TdmpClientThread against a fixed host on the given port and returns false if connect
 * fails. It then sleeps three seconds. If the sleep throws, it closes the client and returns
 * false; otherwise the open client stays in the static cmt field.
 */
package com.jaltatia.hipap.server.tdmp;

import com.jaltatia.hipap.server.tdmp.pakcet.TdmpEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TdmpDemo {

    public static TdmpClientThread cmt = null;
    private static final Logger TDMP_LOGGER = LoggerFactory.getLogger(TdmpDemo.class);
    public static boolean monitorDevice(int assignedPort) {

        cmt = new TdmpClientThread("192.168.0.133", assignedPort);

        if (!cmt.connect()) {
            TDMP_LOGGER.error("client connect server failed");
            return false;
        }

        try {

            Thread.sleep(1000);
            Thread.sleep(1000);
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
            cmt.close();
            return  false;
        }

        return true;
    }

    public static void main(String args[])  {
        monitorDevice(TdmpEndpoint.SERVER_OPTION.SERVER_PORT);
    }
}
