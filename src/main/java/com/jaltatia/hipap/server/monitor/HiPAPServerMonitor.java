/*
 * Starts the server monitor process. It configures log4j, then reads me.properties to choose the
 * RL language and to remove the password entry from the file on disk. Next it tries to install a
 * system tray icon, starts the session monitor thread, and then blocks in a UDP listener on port
 * 46911. The tray handler, the monitor thread and the listener share one bounded command queue,
 * through which commands such as exit are passed. main stays in doListen until a close request
 * ends the process or a socket error makes doListen return.
 */
package com.jaltatia.hipap.server.monitor;

import com.jaltatia.hipap.server.backend.service.RL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.PropertyConfigurator;

public class HiPAPServerMonitor {
    public static void main(String[] args) {
        PropertyConfigurator.configure("./conf/setting/log4j.properties");

        SystemTrayHandler trayHandler = null;

        // The queue holds at most 100 commands. closeServer adds to it with offer, which returns
        // false instead of waiting when the queue is full.
        LinkedBlockingQueue<Integer> cmdQueue = new LinkedBlockingQueue<Integer>(100);

        BufferedInputStream input = null;
        try {
            Properties prop = new Properties();
            File configFile = new File("./conf/setting/me.properties");
            // If the file is missing or empty, the language load and the password removal are both
            // skipped, and startup continues.
            if (configFile.exists() && configFile.length() > 0) {
                input = new BufferedInputStream(new FileInputStream(configFile));
                prop.load(input);
                // The input stream is closed before removePassword reopens the same file for
                // writing.
                input.close();
                input = null;
                RL.i().load(prop.getProperty("language"));

                // remove password from properties file
                removePassword(configFile, prop);
            }
            else {
                System.out.println("Read setting file error!");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // try to load system tray
        trayHandler = new SystemTrayHandler("./conf/img/pharos_tray.png", "./conf/img/pharos_stop.png");
        // If init returns false, trayHandler is neither started nor given the queue. It is still
        // passed to the monitor thread below.
        if (trayHandler.init()) {
            trayHandler.setCmdQueue(cmdQueue);
            System.out.println("System tray is added.");
            trayHandler.start();
        }

        SessionMonitorThread monitorThread = SessionMonitorThread.getInstance(trayHandler);

        monitorThread.setStart(true);
        monitorThread.setPause(false);
        monitorThread.setCmdQueue(cmdQueue);
        monitorThread.start();

        ServerListenSocket listenSocket = new ServerListenSocket(46911, cmdQueue);
        listenSocket.doListen();
    }

    /**
     * remove password from properties file on disk
     *
     * @param configFile
     *            properties disk file
     * @param prop
     *            in-memory prop object
     */
    private static void removePassword(File configFile, Properties prop) {
        // Returns without writing when there is no password key, so the file is left unchanged.
        if (!prop.containsKey("password")) {
            System.out.println("No password found in properties file, no need to remove it");
            return;
        }
        OutputStream fos = null;
        try {
            // Opening the stream empties the file at once. store then writes back every remaining
            // property, with the given text as a header comment.
            fos = new FileOutputStream(configFile);
            prop.remove("password");
            prop.store(fos, "Password was removed");
            fos.close();
            fos = null;
        }
        catch (Exception ex) {
            System.err.println("Remove password from properties file failed");
            ex.printStackTrace();
        }
        finally {
            // fos is still non-null here only when store or the first close threw an exception.
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
