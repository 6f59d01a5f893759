/*
 * Starts and stops the backend server as a whole. launchService reads the port and language from a
 * properties file, then runs the setup steps in order: database file, data init, device list,
 * scheduler, triggers and mail settings. Last it checks the port and starts the web server, and it
 * reports the outcome as a ServerStatus. stopService undoes this in turn, ending with the
 * database, and shares the static jettyServer field with the web-server helpers. Setup steps log
 * their own failures and let startup go on; only a config or web-server failure changes the
 * returned status.
 */
package com.jaltatia.hipap.server.backend;

import com.jaltatia.hipap.server.backend.data.upgrade.DataInitService;
import com.jaltatia.hipap.server.backend.schedule.ServerTaskScheduler;
import com.jaltatia.hipap.server.backend.service.AbstractTaskService;
import com.jaltatia.hipap.server.backend.service.DeviceMonitor;
import com.jaltatia.hipap.server.backend.service.DeviceService;
import com.jaltatia.hipap.server.backend.service.DiscoveryService;
import com.jaltatia.hipap.server.backend.service.IPScanService;
import com.jaltatia.hipap.server.backend.service.ManageDeviceHandler;
import com.jaltatia.hipap.server.backend.service.RL;
import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.trigger.MailSenderInfo;
import com.jaltatia.hipap.server.backend.trigger.ServerTriggerManager;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.backend.webserver.JettyServer;
import com.jaltatia.hipap.server.backend.workthread.BackupWorkThread;
import com.jaltatia.hipap.server.backend.workthread.DeviceConfigWorkThread;
import com.jaltatia.hipap.server.backend.workthread.DiscoveryWorkThread;
import com.jaltatia.hipap.server.backend.workthread.ManageDeviceThreadPool;
import com.jaltatia.hipap.server.backend.workthread.PingWorkThread;
import com.jaltatia.hipap.server.backend.workthread.RebootWorkThread;
import com.jaltatia.hipap.server.backend.workthread.UnicastWorkThread;
import com.jaltatia.hipap.server.backend.workthread.UpgradeWorkThread;
import com.jaltatia.hipap.server.db.DAO.DatabaseManager;
import com.jaltatia.hipap.server.db.DAO.DeviceDAO;
import com.jaltatia.hipap.server.db.DAO.MailConfigDAO;
import com.jaltatia.hipap.server.db.model.Device;
import com.jaltatia.hipap.server.db.model.DeviceState;
import com.jaltatia.hipap.server.db.model.MailConfig;
import com.jaltatia.hipap.server.db.model.ServerStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManager;

import org.eclipse.jetty.util.MultiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiPAPServerLauncher {
    static Logger logger = LoggerFactory.getLogger(HiPAPServerLauncher.class);
    private static JettyServer jettyServer;
    
    /**
     * The config is read first because RL.get messages need the language loaded. A missing, empty
     * or unreadable settings file returns START_FAILED before any service starts. Any exception
     * from the web server, not only a busy port, returns PORT_OCCUPIED; all other steps log and
     * swallow their errors, so RUNNING can come back with some parts uninitialised.
     */
    public static ServerStatus launchService() {
        // Default web port, kept when the file gives none or a non-numeric value.
        int port = 9321;
        
        BufferedInputStream input = null;
        try {
            Properties prop = new Properties();
            File configFile = new File("./conf/setting/me.properties");
            // A zero-length file counts as missing, so prop.load never sees an empty file.
            if (!configFile.exists() || configFile.length() <= 0)
            {
                logger.error(RL.get("HIPAP_SERVER_LAUNCHER.ERROR.READ_SET_FILE_ERROR"));
                return ServerStatus.START_FAILED;
            }
            input = new BufferedInputStream(new FileInputStream(configFile));
            // load a properties file
            prop.load(input);
            input.close(); // close stream
            // init language
            RL.i().load(prop.getProperty("language"));
            try {
                // A missing "port" key gives parseInt a null, which throws NumberFormatException,
                // so the fallback below also covers an absent key.
                port = Integer.parseInt(prop.getProperty("port"));
            } catch (Exception e) {
                logger.info("Faild to read port number, fall back to default web server port 9321");
                port = 9321;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            logger.error(RL.get("HIPAP_SERVER_LAUNCHER.ERROR.READ_SET_FILE_ERROR"));
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ServerStatus.START_FAILED;
        }
        // The stream is already closed on this path, since it was closed right after load.
        logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.READ_SET_FILE_COMPLETE"));

        // a new installation starts from the seeded clean database
        initDatabaseFile();

        // data init

        DataInitService.initData();

        // Init device list

        initDeviceList();

        // Start scheduler

        initialSchedule();

        // init trigger manager

        initialTrigger();

        // init mail configuration
        intialMailConfig();

        // Started only after all other setup steps, so the server receives requests only once the
        // device list, scheduler and triggers are in place.
        try {
            startWebServer(port);
        } catch (Exception e) {
            return ServerStatus.PORT_OCCUPIED;
            
        }
        
        return ServerStatus.RUNNING;
    }

    /**
     * Binds only the loopback address on the fixed port 59321 and installs the daemon handler
     * instead of the normal one. A failed start is logged and swallowed, and the "started" message
     * is logged either way.
     */
    private static void startConsoleDaemon(){
        int DAEMON_PORT = 59321;
        logger.info("Start console daemon");

        jettyServer = new JettyServer(new InetSocketAddress("127.0.0.1",DAEMON_PORT));
        jettyServer.arrangeDaemonHandler();
        try {
            jettyServer.start();
        } catch (Exception exception) {
            logger.info("Failed to start web server.");
            logger.error("Failed to start web server.");
            exception.printStackTrace();
        }
        logger.info("Web server started.");
    }

    /**
     * Puts the clean database in place when there is none yet.
     */
    private static void initDatabaseFile() {
        // The check uses only whether the file exists, so an existing database is never
        // overwritten; only a first run gets the copy from ./conf/db.
        File db = new File("./db/hipap.db.script");
        if (db.exists()) {
            return;
        }
        try {
            // Creates ./db if needed, because Files.copy fails when the target directory does not
            // exist.
            db.getParentFile().mkdirs();
            Files.copy(new File("./conf/db/hipap.db.script").toPath(), db.toPath());
        } catch (IOException e) {
            logger.error(ExceptionUtil.getException(e));
        }
    }

    /**
     * Init device list
     */
    private static void initDeviceList() {
        // Kept outside the try so that finally can close it even when creating the DAO or the
        // query fails.
        EntityManager em = null;
        try {
            em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
            DeviceDAO deviceDAO = new DeviceDAO(em);
            List<Device> deviceList = deviceDAO.getDeviceList();
            for (int i = 0; i < deviceList.size(); i++) {
                Device device = deviceList.get(i);
                // Each stored device starts as UNMANAGED, whatever state it had at the last
                // shutdown, before it goes into DeviceMonitor.
                device.setDeviceState(DeviceState.UNMANAGED);
                DeviceMonitor.INSTANCE.write(device);
            }
        } catch(Exception e) {
            e.printStackTrace();
            logger.info("failed to load device list");
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * The port is tested first on the loopback address, then a second server is built on the same
     * port with the real handlers. Both steps rethrow a bind failure as a BindException, even when
     * the server wraps it in a MultiException, so launchService can report the port as occupied.
     */
    private static void startWebServer(int port) throws Exception {
        logger.info("Start jetty with port: " + port);
        //test if the port is available
        testPort(port);

        jettyServer = new JettyServer(port);
        jettyServer.arrangeHandler();
        try {
            jettyServer.start();
        } catch (java.net.BindException be) {
            alertBindError();
            throw be;
        } catch (MultiException me) {
            // Only the first BindException found among the wrapped errors is rethrown; a
            // MultiException without one is rethrown as it is.
            List<Throwable> exs = me.getThrowables();
            for (Throwable ex : exs) {
                if (ex instanceof java.net.BindException) {
                    alertBindError();
                    throw (java.net.BindException) ex;
                }
            }
            throw me;

        } catch (Exception exception) {
            logger.error("Failed to start web server.");
            exception.printStackTrace();
            throw exception;
        }
        logger.info("Web server started.");
    }
    
    private static void testPort(int port) throws Exception {
        jettyServer = new JettyServer(new InetSocketAddress("127.0.0.1",port));
        try {
            jettyServer.start();
        } catch (java.net.BindException be) {
            alertBindError();
            throw be;
        } catch (MultiException me) {
            List<Throwable> exs = me.getThrowables();
            for (Throwable ex : exs) {
                if (ex instanceof java.net.BindException) {
                    alertBindError();
                    throw (java.net.BindException) ex;
                }
            }
            throw me;
        } catch (Exception exception) {
            logger.error("Failed to start web server.");
            exception.printStackTrace();
            throw exception;
        }
        // Reached only after a successful start, so the port is free again before startWebServer
        // binds it.
        jettyServer.stop();
    }
    
    private static void alertBindError() {
        logger.info("Failed to start web server.");
        logger.error("Failed to start web server.");
    }

    
    /**
     * Stop jetty server
     */
    private static void stopWebServer() {
        try {
            // Stops whichever server jettyServer last held; an exception from stop is printed and
            // shutdown goes on.
            jettyServer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Init and start scheduler
     */
    private static void initialSchedule() {
        logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.INIT_SCHEDULER"));
        ServerTaskScheduler scheduler = ServerTaskScheduler.getInstance();
        try {
            // Schedules come from the database before the scheduler starts. closeDAO in finally
            // runs whether loading or starting succeeded.
            scheduler.setScheduleFromDB();
            logger.info("HIPAP_SERVER_LAUNCHER.INFO.SCHEDULER_READY");
            scheduler.start();
            logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.SCHEDULER_START"));
        } catch (Exception e) {
            logger.error(RL.get("HIPAP_SERVER_LAUNCHER.ERROR.SCHEDULER_FAIL"));
            logger.error(ExceptionUtil.getException(e));
        } finally {
            scheduler.closeDAO();
        }
    }
    
    /**
     * Init and start trigger manager
     */
    private static void initialTrigger() {
        logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.INIT_TRIGGER"));
        ServerTriggerManager trigger = ServerTriggerManager.getInstance();
        try {
            trigger.initTriggerManager();
            logger.info(trigger.getRuleList().size()+RL.get("HIPAP_SERVER_LAUNCHER.INFO.TRIGGER_LOADED"));
            // This count relies on initDeviceList having filled DeviceMonitor before this method
            // runs.
            logger.info(DeviceMonitor.INSTANCE.getDeviceList().size()+RL.get("HIPAP_SERVER_LAUNCHER.INFO.TRIGGER_RELATED"));
            logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.TRIGGER_READY"));
        } catch (Exception e) {
            logger.error(RL.get("HIPAP_SERVER_LAUNCHER.ERROR.TRIGGER_FAIL"));
            logger.error(ExceptionUtil.getException(e));
        } finally {
            trigger.closeDAO();
        }
    }


    /**
     * Init mail sender and its configuration
     */
    private static void intialMailConfig() {
        logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.MAIL_INIT"));
        // The entity manager is closed in finally before mc is read, so the code below uses only
        // values already loaded into mc.
        EntityManager em = DatabaseManager.getInstance().getEntityManagerFactory().createEntityManager();
        MailConfigDAO mcDAO = new MailConfigDAO(em);
        MailConfig mc = null;
        try {
            mc = mcDAO.getMailConfig();
        } catch (Exception e) {
            logger.error( e.toString(), e);
            logger.error(RL.get("HIPAP_SERVER_LAUNCHER.INFO.MAIL_FAIL"));
        } finally{
            em.close();
        }
        if (mc != null) {
            MailSenderInfo mailInfo = MailSenderInfo.getInstance();

            // Only the exact value "gmail" selects the Gmail mode; null or any other value falls
            // back to "default".
            if(mc.getAuthType() != null && mc.getAuthType().equals("gmail")){
                mailInfo.setAuthType("gmail");
            }else{
                mailInfo.setAuthType("default");
            }
            mailInfo.setMailServerHost(mc.getMailServerAddr());
            // The numeric port is turned into a string by concatenation, since the setter takes
            // text.
            mailInfo.setMailServerPort(mc.getMailServerPort()+"");
            mailInfo.setValidate(true);
            mailInfo.setUserName(mc.getMailServerUsername());
            mailInfo.setPassword(mc.getMailServerPassword());
            // The sender address is always the same as the login user name.
            mailInfo.setFromAddress(mc.getMailServerUsername());
            mailInfo.setServerOK(true);
            mailInfo.setMailssl_enable(mc.getMailSSLEnable());

            mailInfo.setRefreshToken(mc.getRefreshToken());
            mailInfo.setAccessToken(mc.getAccessToken());
            mailInfo.setGmailAccount(mc.getGmailAccount());
        } else {
            // With no stored config, or when reading it failed, fixed fallback values are set.
            // validate and serverOK are still set true, as in the stored-config branch.
            MailSenderInfo mailInfo = MailSenderInfo.getInstance();
            mailInfo.setMailServerHost("smtp.example.com");
            mailInfo.setMailServerPort("25");
            mailInfo.setValidate(true);
            mailInfo.setUserName("sender@mail.example");
            mailInfo.setPassword("password");
            mailInfo.setFromAddress("sender@mail.example");
            mailInfo.setServerOK(true);
            mailInfo.setMailssl_enable(0);
            mailInfo.setAuthType("default");
        }
    }
    

    /**
     * Shut down all the resources
     */
    public static boolean stopService() {
        try {
            //stop jetty server
            stopWebServer();
            // stop scheduler
            ServerTaskScheduler.getInstance().shutdown();
            // stop trigger
            ServerTriggerManager.getInstance().shutdown();
            // stop email service
            MailSenderInfo.getInstance().shutdown();
            // stop manage connection with device
            closeManagedConnections();

            // stop ip scan and discovery
            boolean sleepFlag = false;
            Set<String> keys = DeviceService.runningTaskMap.keySet();
            for (String key : keys) {
                Object task = DeviceService.runningTaskMap.get(key);
                if (task instanceof DiscoveryService) {
                    DiscoveryService dh = (DiscoveryService) task;
                    if (dh == null) {
                        continue;
                    }
                    // A discovery task is stopped on three levels: the task flag, the broadcast
                    // client and its unicast threads.
                    dh.setCancel(true);
                    dh.getBroadcastThread().getClient().setStop(true);
                    dh.setUnicastThreadCancel();
                    sleepFlag = true;
                    
                } else if (task instanceof IPScanService) {
                    IPScanService ih = (IPScanService) task;
                    if (ih == null) {
                        continue;
                    }
                    ih.setCancel(true);
                    sleepFlag = true;
                }
            }
            // The 5-second wait happens only when at least one discovery or IP scan was cancelled,
            // giving those tasks time to see their flags before the map is cleared.
            if (sleepFlag) {
                ThreadUtil.sleep(5000);
            }

            // stop all job in task map
            DeviceService.runningTaskMap.clear();

            // stop monitor on all device
            DeviceService.monitorDeviceWirelessConfigMap.clear();
            DeviceService.monitorDeviceWirelessTblMap.clear();
            ThreadUtil.sleep(200);

            // close all user sessions
            closeUserSessions();
            ThreadUtil.sleep(200);

            // shutdown all workthread
            closeWorkThreads();
            ThreadUtil.sleep(200);

            //clear device monitor
            DeviceMonitor.INSTANCE.clear();
            // close DB connection
            DatabaseManager.getInstance().closeManager();

            logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.SERVER_STOP"));
            return true;
        } catch(Exception e) {
            logger.error(ExceptionUtil.getException(e));
        }
        return false;
    }
    
    /**
     * Every key starting with "CONNECTION-" is cast to ManageDeviceHandler, removed through the
     * iterator and then disconnected. A null or empty map returns at once. Any exception,
     * including a failed cast, ends the loop with the remaining connections left open and is only
     * printed, so stopService goes on.
     */
    private static void closeManagedConnections() {
        try {
            HashMap<String, AbstractTaskService> map = DeviceService.runningTaskMap;
            if (map == null || map.size() == 0) {
                return;
            }
            Set<String> keys = map.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith("CONNECTION-")) {
                    ManageDeviceHandler mdh = (ManageDeviceHandler) DeviceService.runningTaskMap.get(key);
                    if (mdh == null) {
                        continue;
                    }
                    // Removal goes through the iterator, so the key set can change during the walk
                    // without a ConcurrentModificationException.
                    it.remove();
                    mdh.disconnect();
                    logger.info(RL.get("HIPAP_SERVER_LAUNCHER.INFO.CONNECTION_CLOSE") + key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    

    private static void closeUserSessions() {
        SessionService.clearAllSession();
    }

    /**
     * Close all the forever running thread
     */
    private static void closeWorkThreads() {
        // close backup thread
        BackupWorkThread.getInstance().close();

        // close genconf thread
        DeviceConfigWorkThread.getInstance().close();

        // close ping thread
        PingWorkThread.getInstance().close();

        // close reboot thread
        RebootWorkThread.getInstance().close();

        // close upgrade thread
        UpgradeWorkThread.getInstance().close();

        // close unicast thread
        UnicastWorkThread.getInstance().close();

        // Discovery and the device-management pool close last, after the single-purpose work
        // threads.
        DiscoveryWorkThread.getInstance().close();

        ManageDeviceThreadPool.getInstance().close();
    }

    public static void main(String[] args) {
        // The returned status is dropped here; PharosControlHeadless keeps it instead.
        launchService();
    }
}
