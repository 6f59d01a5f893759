/*
 * Runs the tray's admin commands on a worker thread. A single-thread scheduled executor puts a
 * session-table refresh into the shared command queue every 2000 ms. The loop in run polls that
 * queue and hands each integer code to runCmd. The codes start, stop or restart the server
 * launcher, back up, restore or reset the database script, add or remove a Windows autostart
 * registry value, or end the loop. setCmdQueue must be called before the thread starts, because
 * run, the timer task and runCmd all use the queue. Most actions read and change the tray
 * handler's started flag, icon, board table and message properties.
 */
package com.jaltatia.hipap.server.monitor;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.jaltatia.hipap.server.backend.HiPAPServerLauncher;
import com.jaltatia.hipap.server.backend.service.RL;
import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.FormatTransfer;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;
import com.jaltatia.hipap.server.db.model.ServerStatus;
import com.jaltatia.hipap.server.db.model.User;

import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class SessionMonitorThread extends Thread {
	
	private Logger log = Logger.getLogger(SessionMonitorThread.class);
	
	/**
	 * Keeps run's loop going. It is false by default, so setStart(true) must come before the
	 * thread starts; otherwise run schedules the timer and shuts it down again at once.
	 */
	protected volatile boolean start = false;
	/**
	 * While true, run discards every queued command each sleep_time ms instead of running it. It
	 * starts true, so nothing runs until setPause(false).
	 */
	protected volatile boolean pause = true;
	/**
	 * False while run's loop is active and true once run has finished; isStop reports it.
	 */
	protected boolean stop = true;
	
	protected long sleep_time = 5000;
	protected long work_interval = 100;
	protected LinkedBlockingQueue<Integer> cmdQueue;
	/**
	 * One worker thread drives the periodic refresh. Once shut down by stopTimer or clear, the
	 * executor rejects a new schedule, so startTimer works only once per instance.
	 */
	protected ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
	private long UPDATE_SESSION_TABLE_INTERVAL = 2000;
	
	/**
	 * Codes carried through cmdQueue. Any other value, including the 0 that run substitutes for an
	 * empty poll, reaches runCmd's default branch and is only logged.
	 */
	public static final int UPDATE_SESSION_TABLE_CMD = 1;
	public static final int CMD_START_SERVER = 2;
	public static final int CMD_STOP_SERVER = 3;
	public static final int CMD_RESTART_SERVER = 4;
	public static final int CMD_BACKUP_DB = 5;
	public static final int CMD_RESTORE_DB = 6;
	public static final int CMD_CLEAN_DB = 7;
	public static final int CMD_EXIT = 8;
	public static final int CMD_ENABLE_AUTORUN = 9;
	public static final int CMD_DISABLE_AUTORUN = 10;
	
	private SystemTrayHandler tray;
	private static SessionMonitorThread instance;

	// Singleton
 
	public static synchronized SessionMonitorThread getInstance(
			SystemTrayHandler tray) 

	{
		// Only the first call creates the instance; later calls return it and ignore their tray
		// argument.
		if (null == instance)
			instance = new SessionMonitorThread(tray);
		return instance;
	}

	/**
	 * Public, so callers can build instances apart from the shared one that getInstance keeps.
	 */
	public SessionMonitorThread(SystemTrayHandler tray) {
		
		this.tray = tray;
	}
	
	@Override
	public void run() {
		
		// The first refresh is queued with no initial delay, so the table fills as soon as pausing
		// ends.
		startTimer();
		
		while (start) {
			
			stop = false;
			
			if (pause) {
				
				// Clearing here drops both refresh ticks and user commands issued during the
				// pause, so none of them run on resume.
				cmdQueue.clear();
				ThreadUtil.sleep(sleep_time);
				continue;
			}
			
			Integer cmd = 0;
			try {
				// Waits at most 500 ms, so setStart(false) is noticed within about half a second
				// when running, or within sleep_time (5000 ms) when paused.
				cmd = cmdQueue.poll(500, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// poll returns null on timeout. It becomes 0, which runCmd treats as no command.
			if (null == cmd)
				cmd = 0;
			
			runCmd(cmd);
			
		}
		
		stopTimer();
		
		stop = true;
		log.info(this.getName() + RL.get("SESSION_MONITOR_THREAD.INFO.RUN_CMD_CLOSE"));
	}
	
	public void startTimer() {
		exec.scheduleAtFixedRate(new Runnable() {

	            @Override
	            public void run() {
	            	// offer fails only if the queue passed to setCmdQueue has a capacity and is
	            	// full. In that case every pending command is discarded so that the refresh
	            	// still gets in.
	            	if (!cmdQueue.offer(SessionMonitorThread.UPDATE_SESSION_TABLE_CMD)) {
	            		cmdQueue.clear();
	            		cmdQueue.offer(SessionMonitorThread.UPDATE_SESSION_TABLE_CMD);
	            	}
	            }
	     
	        }, 0, UPDATE_SESSION_TABLE_INTERVAL, TimeUnit.MILLISECONDS);  
	}
	
	public void stopTimer() {
		
		cmdQueue.clear();
		
		// Stops further periodic runs; a tick already running may still finish.
		exec.shutdown();
		
	}
	
	public void runCmd(int cmd) {
		
		// If more than 100 commands or scheduled tasks are waiting, both queues are emptied and
		// the pending commands are lost. The current cmd still runs because it has already been
		// taken.
		if (cmdQueue.size() > 100 || exec.getQueue().size() > 100) {
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.CLEAR_QUEUE"));
			
			cmdQueue.clear();
			exec.purge();
			exec.getQueue().clear();
		}
		
		
		switch (cmd) {
		case UPDATE_SESSION_TABLE_CMD:
			
			// The table is refreshed on the event thread, which paints it.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateSessionTable();
				}
			});
			break;
		case CMD_START_SERVER:
			
			startServer();
			break;
		case CMD_STOP_SERVER:
			
			stopServer();
			break;
		case CMD_RESTART_SERVER:
			
			restartServer();
			break;
		case CMD_BACKUP_DB:
			
			backupDB();
			break;
		case CMD_RESTORE_DB:
			
			restoreDB();
			break;
		case CMD_CLEAN_DB:
			
			cleanDB();
			break;
		case CMD_EXIT:
			
			exitThread();
			break;
		case CMD_ENABLE_AUTORUN:
			
			enableAutoRun();
			break;
		case CMD_DISABLE_AUTORUN:
			
			disableAutoRun();
			break;
		default:
			log.debug(RL.get("SESSION_MONITOR_THREAD.DEBUG.NO_CMD"));
			break;
		}
	}
	
	/**
	 * Runs on the Swing event thread through runCmd's invokeLater, so the table model is only
	 * touched there.
	 */
	private void updateSessionTable() {
		
		ArrayList<User> onlineUsers = SessionService.getValidUsers();
		if (onlineUsers.size() < 0) {
			return;
		}
		
		DefaultTableModel dtm = (DefaultTableModel) tray.getBoard().tableSessionInfo.getModel();
		
		try {
			updateTable(dtm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Shows the row count left after updateTable, for example "(3)" for three online users.
		tray.getBoard().labelSessionNum.setText("(" + dtm.getRowCount() + ")");
	}

	public void startServer() {
		
		
		if (true == tray.isStarted())
			return;
		
		// Only a RUNNING status counts as a successful launch; any other status is shown as a
		// failure.
		if (HiPAPServerLauncher.launchService().equals(ServerStatus.RUNNING)) {
			
			tray.setStarted(true);
			tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconPath()));
			// The message texts are looked up by key in tray's properties; a missing key gives
			// null.
			tray.getTrayIcon().displayMessage(tray.getProp().getProperty("message"), tray.getProp().getProperty("server_launch"), TrayIcon.MessageType.INFO);  
			
		} else {
			
			tray.setStarted(false);
			tray.getTrayIcon().displayMessage(tray.getProp().getProperty("message"), tray.getProp().getProperty("server_launch_fail"), TrayIcon.MessageType.ERROR);  
		}
	}

	public void stopServer() {
		
		// The flag and icon change only when stopService reports true; otherwise both are left as
		// they were.
		if (HiPAPServerLauncher.stopService()) {
			
			tray.setStarted(false);
			tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconStopPath()));
		}
	}

	public void restartServer() {
		
		// The result of the stop is ignored and the flag is cleared before launching, so if the
		// launch fails the tray shows the server as stopped.
		HiPAPServerLauncher.stopService();
		
		tray.setStarted(false);
		
		if (HiPAPServerLauncher.launchService().equals(ServerStatus.RUNNING)) {
			
			tray.setStarted(true);
			tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconPath()));
		} else {
			
			tray.setStarted(false);
			tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconStopPath()));
		}
	}

	public void backupDB() {
		
		// The source is the database script under getDb_path, joined by plain concatenation, so
		// that path must end with a separator.
		String source_file = tray.getDb_path() + "hipap.db.script";
		String dest_folder = tray.getDb_path() + "db_backup";
		String dest_path = "";
		
		// UIManager keys are global, so these labels also apply to every file chooser created
		// later in the process.
		UIManager.put("FileChooser.cancelButtonText", tray.getProp().getProperty("cancel"));
		UIManager.put("FileChooser.saveButtonText", tray.getProp().getProperty("backup_save"));
		UIManager.put("FileChooser.openButtonText", tray.getProp().getProperty("restore_open"));
		
		// This frame is never shown; it only gives the dialog its icon.
		JFrame parent = new JFrame();
		parent.setIconImage(Toolkit.getDefaultToolkit().createImage(tray.getIconPath()));
		JFileChooser chooser = new JFileChooser(dest_folder);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setDialogTitle(tray.getProp().getProperty("backup_database_file"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int returnVal = chooser.showSaveDialog(parent);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
			dest_path = chooser.getSelectedFile().getAbsolutePath();
			
		} else {

		    return;
		}
		
		Object[] options = {tray.getProp().getProperty("ok"),
		            		tray.getProp().getProperty("cancel")};
		int resp = JOptionPane.showOptionDialog(null,
				tray.getProp().getProperty("sure_to_backup"), 
				tray.getProp().getProperty("confirm"),
		            		JOptionPane.OK_CANCEL_OPTION,
		            		JOptionPane.QUESTION_MESSAGE,
		            		null,
		            		options,
		            		options[0]);
		
		// The first option sits at index 0, which equals YES_OPTION. Only that button proceeds;
		// cancel returns 1 and closing the dialog returns -1, and both abort the backup.
		if (resp != JOptionPane.YES_OPTION) {
			
			return;
		}
		// The sequence ends with the service stopped and the flag false, so the script is copied
		// while the server is not running.
		HiPAPServerLauncher.stopService();
		tray.setStarted(false);
		HiPAPServerLauncher.launchService();
		HiPAPServerLauncher.stopService();
		
		Object[] options2 = {tray.getProp().getProperty("close")};
		
		// If the copy fails, the server stays stopped, the flag stays false and the icon is not
		// updated here.
		if (copyFile(source_file, dest_path)) {
			
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.DB_BACKUP_COMPLETE"));
			
			if (HiPAPServerLauncher.launchService().equals(ServerStatus.RUNNING)) {
				
				tray.setStarted(true);
				tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconPath()));
			}
			
			JOptionPane.showOptionDialog(null,
					tray.getProp().getProperty("backup_complete") + dest_path, 
					tray.getProp().getProperty("message"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					options2,
					options2[0]);
		} else {
			
			JOptionPane.showOptionDialog(null,
					tray.getProp().getProperty("backup_fail"),
					tray.getProp().getProperty("message"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE,
					null,
					options2,
					options2[0]);
		}

	}

	public void restoreDB() {
		
		String source_file = tray.getDb_path() + "hipap.db.script";
		String dest_folder = tray.getDb_path() + "db_backup";
		String dest_file = tray.getDb_path() + "hipap.db.script";
		
		UIManager.put("FileChooser.cancelButtonText", tray.getProp().getProperty("cancel"));
		UIManager.put("FileChooser.saveButtonText", tray.getProp().getProperty("backup_save"));
		UIManager.put("FileChooser.openButtonText", tray.getProp().getProperty("restore_open"));
		
		JFrame parent = new JFrame();
		parent.setIconImage(Toolkit.getDefaultToolkit().createImage(tray.getIconPath()));
		
		JFileChooser chooser = new JFileChooser(dest_folder);
		chooser.setMultiSelectionEnabled(false);
		chooser.setDialogTitle(tray.getProp().getProperty("choose_database_file"));
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int returnVal = chooser.showOpenDialog(parent);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
			// Only the source changes to the chosen file; dest_file stays the live script path.
			source_file = chooser.getSelectedFile().getAbsolutePath();
		} else {
			
			return;
		}
		
		Object[] options1 = {tray.getProp().getProperty("ok"),
							tray.getProp().getProperty("cancel")};
		int resp = JOptionPane.showOptionDialog(null,
				tray.getProp().getProperty("sure_to_restore"),
				tray.getProp().getProperty("confirm"),
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								options1,
								options1[0]);
		if (resp != JOptionPane.YES_OPTION) {
			
			return;
		}
		
		HiPAPServerLauncher.stopService();
		tray.setStarted(false);
		HiPAPServerLauncher.launchService();
		HiPAPServerLauncher.stopService();

		// Waits 1500 ms after stopping before touching the database files.
		ThreadUtil.sleep(1500);
		
		File source = new File(source_file);
		
		// If the chosen file has vanished, the method returns with no dialog and the server left
		// stopped.
		if (!source.exists())
			return;
		
		// The chosen file is copied beside the database before deleteDB, so a file that cannot be
		// copied leaves the current database files in place, and the live script itself outlives
		// its deletion.
		String copied_file = tray.getDb_path() + "hipap.db.restore";
		boolean copied = copyFile(source_file, copied_file);
		
		if (copied)
			deleteDB(tray.getDb_path());
		
		ThreadUtil.sleep(1500);
		
		Object[] options = {tray.getProp().getProperty("close")};
		
		// Success requires both the copy and the rename onto the script path. deleteDB has already
		// removed the old script, so nothing blocks the rename.
		if (copied && new File(copied_file).renameTo(new File(dest_file))) {
			
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.DB_RESTORE_COMPLETE"));
			
			if (HiPAPServerLauncher.launchService().equals(ServerStatus.RUNNING)) {
				
				tray.setStarted(true);
				tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconPath()));
			}
			
			JOptionPane.showOptionDialog(null,
					tray.getProp().getProperty("restore_complete") + source_file,
					tray.getProp().getProperty("message"),
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.INFORMATION_MESSAGE,
									null,
									options,
									options[0]);
		} else {
			
			JOptionPane.showOptionDialog(null,
					tray.getProp().getProperty("restore_fail"),
					tray.getProp().getProperty("message"),
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.ERROR_MESSAGE,
									null,
									options,
									options[0]);
		}
	}

	/**
	 * Replaces the database with the file at getClean_db_path, with no file chooser and no
	 * confirmation.
	 */
	public void cleanDB() {

		String source_file = tray.getClean_db_path();
		String dest_file = tray.getDb_path() + "hipap.db.script";
		
		HiPAPServerLauncher.stopService();
		tray.setStarted(false);
		HiPAPServerLauncher.launchService();
		HiPAPServerLauncher.stopService();

		ThreadUtil.sleep(1500);
		
		// Deletion happens before the copy, so if the copy fails the database files are gone and
		// the server stays stopped.
		deleteDB(tray.getDb_path());
		
		ThreadUtil.sleep(1500);
		
		Object[] options = {tray.getProp().getProperty("close")};
		
		if (copyFile(source_file, dest_file)) {
			
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.DB_RESET_COMPLETE"));
			// The success dialog blocks this thread, so the server is relaunched only after the
			// user dismisses it.
			JOptionPane.showOptionDialog(null,
					tray.getProp().getProperty("clean_complete"),
					tray.getProp().getProperty("message"),
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.INFORMATION_MESSAGE,
									null,
									options,
									options[0]);
			if (HiPAPServerLauncher.launchService().equals(ServerStatus.RUNNING)) {
				
				tray.setStarted(true);
				tray.getTrayIcon().setImage(JTrayIconFactory.getImage(tray.getIconPath()));
			}
		} else {
			
			JOptionPane.showOptionDialog(null,
					tray.getProp().getProperty("clean_fail"),
					tray.getProp().getProperty("message"),
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.ERROR_MESSAGE,
									null,
									options,
									options[0]);
		}
	}

	/**
	 * Removes the script, log and lck files under db_path, joined by plain concatenation. The
	 * results of delete are ignored, so a file that cannot be deleted stays in place without
	 * notice.
	 */
	private void deleteDB(String db_path) {
		
		File dest = new File(db_path + "hipap.db.script");
		if (dest.exists()) {
			
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.DB_SCRIPT_EXIST"));
			dest.delete();
		}
		
		dest = new File(db_path + "hipap.db.log");
		if (dest.exists()) {
			
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.DB_LOG_EXIST"));
			dest.delete();
		}

		dest = new File(db_path + "hipap.db.lck");
		if (dest.exists()) {
			
			log.info(RL.get("SESSION_MONITOR_THREAD.INFO.DB_LCK_EXIST"));
			dest.delete();
		}
	}

	/**
	 * The value goes under HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Run. When
	 * the program path cannot be loaded, nothing is written. The result of setRegValue is ignored.
	 */
	public void enableAutoRun() {
		
		String prog_path = loadProgramPath();
		if (prog_path == null) {
			
			return;
		}
		
		setRegValue("SOFTWARE", "Microsoft\\Windows\\CurrentVersion\\Run", "PharosControlServer", prog_path);
	}

	public void disableAutoRun() {
		
		deleteRegValue("SOFTWARE", "Microsoft\\Windows\\CurrentVersion\\Run", "PharosControlServer");
	}

	/**
	 * The loop in run ends after this command returns, and then stopTimer runs.
	 */
	public void exitThread() {
		
		HiPAPServerLauncher.stopService();
		setStart(false);
	}

	/**
	 * Copies in 10 KB chunks and overwrites dest_file. Returns false if the source is missing or
	 * any step throws, and true otherwise.
	 */
	private boolean copyFile(String source_file, String dest_file) {
		
		try {
			
			File in = new File(source_file);
			File out = new File(dest_file);
			
			if (!in.exists()) {
				
				log.error(RL.get("SESSION_MONITOR_THREAD.ERROR.SRC_FILE_NOT_EXIST"));
				return false;
			}		
			
			FileInputStream inFile = new FileInputStream(in);
			FileOutputStream outFile = new FileOutputStream(out);
			byte[] buffer = new byte[1024 * 10];
			int i = 0;
			
			// read returns -1 at end of file, and only the bytes just read are written. For
			// example, a 25,000-byte file is written as 10240, 10240 and 4520 bytes.
			while ((i = inFile.read(buffer)) != -1) {
				
				outFile.write(buffer, 0, i);
			}
			
			inFile.close();
			outFile.close();
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			log.error(ExceptionUtil.getException(e));
			return false;
		}
		
		return true;
	}

	/**
	 * Opens HKEY_LOCAL_MACHINE\folder and creates or opens the nested subKeyNode path, then writes
	 * subKeyName as a string value. Returns true only if every registry call succeeds.
	 */
	private boolean setRegValue(String folder, String subKeyNode, String subKeyName, String subKeyValue) {
		
		try {
		
			RegistryKey software =  
				Registry.HKEY_LOCAL_MACHINE.openSubKey(folder);  
			RegistryKey subKey = software.createSubKey(
					subKeyNode,  
			        "");  
			          
			subKey.setValue(new RegStringValue(subKey, subKeyName, subKeyValue));  
			subKey.closeKey();
			
			return true;
			
		} catch (NoSuchKeyException e) {  
		    e.printStackTrace();  
		} catch (NoSuchValueException e) {  
		    e.printStackTrace();  
		} catch (RegistryException e) {  
		    e.printStackTrace();  
		}
		
		return false;
	}
	
	/**
	 * A value that is already absent raises NoSuchValueException, which is printed, and the method
	 * returns false.
	 */
	private boolean deleteRegValue(String folder, String subKeyNode, String subKeyName) {
		
        try{   
        	RegistryKey software =  
        		Registry.HKEY_LOCAL_MACHINE.openSubKey(folder);  
        	RegistryKey subKey = software.createSubKey(
        			subKeyNode,  
        	        ""); 
        	
        	subKey.deleteValue(subKeyName);
        	
        	subKey.closeKey();
        	
        	return true;
        	
        } catch (NoSuchKeyException e) {
        	System.out.println("NOsuchKey_delete");
        } catch (NoSuchValueException e) {   
        	System.out.println("NOsuchValue_delete");
        } catch (RegistryException e) {   
            e.printStackTrace();  
        }
        
        return false;
	}

	/**
	 * Returns null when the key or value is missing or any registry error occurs; otherwise it
	 * returns the stored string.
	 */
	@SuppressWarnings("unused")
	private String getRegValue(String folder, String subKeyNode, String subKeyName) {
		
		String value = "";
		
		try{   
        	RegistryKey software =  
        		Registry.HKEY_LOCAL_MACHINE.openSubKey(folder);  
        	RegistryKey subKey = software.openSubKey(
        			subKeyNode);  
        	
        	value = subKey.getStringValue(subKeyName);
        	subKey.closeKey();
        	
        } catch (NoSuchKeyException e) {
        	value = null;
        } catch (NoSuchValueException e) {   
        	value = null;
        } catch (RegistryException e) {   
            e.printStackTrace();
            value = null;
        }
		
		return value;
	}

	/**
	 * The path is relative to the working directory. Returns null if the file is missing, empty or
	 * unreadable, or if it has no program_path key.
	 */
	private String loadProgramPath() {
		
		Properties prop = new Properties();
		BufferedInputStream input = null;
		
		try {
			
			File configFile = new File("./conf/setting/me.properties");
			
			if (!configFile.exists() || configFile.length() <= 0) {
				
				log.error(RL.get("SESSION_MONITOR_THREAD.ERROR.READ_SETTING_FILE_ERR"));
				return null;
			}
			
			input = new BufferedInputStream(new FileInputStream(configFile));
			prop.load(input);
			input.close();
			
		} catch (Exception e1) {
			log.error(ExceptionUtil.getException(e1));
			e1.printStackTrace();
			log.error(RL.get("SESSION_MONITOR_THREAD.ERROR.READ_PROPERTY_FILE_ERR"));

			try {
				if (input != null) 
					input.close();
			} catch (IOException e) {
				log.error(ExceptionUtil.getException(e));
				e.printStackTrace();
			}
			
			return null;			
		}
		
		return prop.getProperty("program_path");
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public long getSleep_time() {
		return sleep_time;
	}

	public void setSleep_time(long sleepTime) {
		sleep_time = sleepTime;
	}

	public long getWork_interval() {
		return work_interval;
	}

	public void setWork_interval(long workInterval) {
		work_interval = workInterval;
	}
	
	/**
	 * shutdownNow cancels the periodic refresh and interrupts a running tick; pending commands are
	 * then discarded.
	 */
	public void clear() {
		
		if (exec != null && !exec.isShutdown()) {
			
			exec.shutdownNow();
		}
		
		if (cmdQueue != null && cmdQueue.size() > 0) {
			
			cmdQueue.clear();
		}
	}

	public boolean isStop() {
		return stop;
	}
	
	/**
	 * Reuses existing rows. With 2 rows and 3 users, rows 0 and 1 are overwritten and a third row
	 * is appended. With 4 rows and 2 users, rows 0 and 1 are overwritten, then rows 3 and 2 are
	 * removed.
	 */
	private void updateTable(DefaultTableModel dtm) throws Exception {
		
		// Fetches the user list itself, separately from the list that updateSessionTable reads.
		ArrayList<User> onlineUsers = SessionService.getValidUsers();
		
		int tableRows = dtm.getRowCount();
		int sessionSize = onlineUsers.size();
		
		if (tableRows <= sessionSize) {
			
			for (int i = 0; i < sessionSize; i++) {
				
				User user = onlineUsers.get(i);
				
				// The four fields are read while holding the user's monitor, so they reflect one
				// state for any writer that locks the same object.
				synchronized (user) {
					
					if (user == null) {
						
						return;
					}
					
					String username = user.getUsername();
					String role = getRoleString(user);
					String userIPnPort = FormatTransfer.getIPnPort(user.getUserIP(), user.getUserPort());
					String credential = user.getCredential();
					
					if (i < tableRows) {
						
						dtm.setValueAt(username, i, 0);
						dtm.setValueAt(role, i, 1);
						dtm.setValueAt(userIPnPort, i, 2);
						dtm.setValueAt(credential, i, 3);
						continue;
					} 
					
					if (user == null) {
						
						return;
					}
				
					String[] data = {
				            username, role, userIPnPort, credential };
				
					dtm.addRow(data);
				}
			}
		} else {
			
			for (int i = 0; i < sessionSize; i++) {
				
				User user = onlineUsers.get(i);
				
				synchronized (user) {
					
					if (user == null) {
						
						return;
					}
					
					String username = user.getUsername();
					String role = getRoleString(user);
					String userIPnPort = FormatTransfer.getIPnPort(user.getUserIP(), user.getUserPort());
					String credential = user.getCredential();
					
					dtm.setValueAt(username, i, 0);
					dtm.setValueAt(role, i, 1);
					dtm.setValueAt(userIPnPort, i, 2);
					dtm.setValueAt(credential, i, 3);
				}
			}
			
			// For 1 row and 0 users this gives the same result as the loop below, which would also
			// remove only row 0.
			if (tableRows == 1 && sessionSize == 0) {
				
				dtm.removeRow(0);
				return;
			}
			
			// Rows are removed from the end backward, so the remaining indices stay valid while
			// deleting.
			for (int i = tableRows; i > sessionSize; i--) {
				
				dtm.removeRow(i - 1);
			}
		} 
		
	}
	
	/**
	 * Maps the role to its label in tray.prop; any other role, or a missing key, gives null.
	 */
	private String getRoleString(User user) {
		
		String role = null;
		
		switch (user.getRole()) {
		
		case ADMIN:
			role = tray.prop.getProperty("role_admin");
			break;
		case MANAGER:
			role = tray.prop.getProperty("role_manager");
			break;
		case GUEST:
			role = tray.prop.getProperty("role_guest");
			break;
		default:
			break;
		}
		
		return role;
	}
	
	/**
	 * The pattern uses hyphens and an underscore, with no colons or spaces.
	 */
	@SuppressWarnings("unused")
	private String getDatetime() {
		
		Date date = new Date(); 
		        
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH); 
		                      
		return sdf.format(date); 
	}

	public LinkedBlockingQueue<Integer> getCmdQueue() {
		return cmdQueue;
	}

	/**
	 * Must be set before the thread starts; run, the timer task and runCmd all use this queue
	 * without a null check.
	 */
	public void setCmdQueue(LinkedBlockingQueue<Integer> cmdQueue) {
		this.cmdQueue = cmdQueue;
	}

}
