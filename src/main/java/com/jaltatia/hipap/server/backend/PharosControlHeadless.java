/*
 * Bootstraps the Mina server, then launches the backend and stores its resulting status in a
 * public static field, PENDING until launchService returns.
 */
package com.jaltatia.hipap.server.backend;

import com.jaltatia.hipap.server.backend.mina.MinaServer;
import com.jaltatia.hipap.server.db.model.ServerStatus;

public class PharosControlHeadless {
    
    public static ServerStatus serverStatus = ServerStatus.PENDING;
    
    public static void main(String[] args) {        
        MinaServer.bootstrap();
        serverStatus= HiPAPServerLauncher.launchService();
    }

}
