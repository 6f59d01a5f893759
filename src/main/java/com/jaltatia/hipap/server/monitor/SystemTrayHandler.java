/*
 * Controls the server from the system tray. It reads the process name and database paths from the
 * properties loaded by the parent view and creates the status board. It then wires each tray menu
 * item, and left-clicks on the icon, to methods that mostly put integer command codes from
 * SessionMonitorThread onto a shared queue for another thread to consume. Restart, stop, clean and
 * exit ask for confirmation first; start, backup and restore do not. The running state is cached
 * in a flag, and setStarted pushes that flag to the board's buttons, its status label and the tray
 * image. The sequence needed is: construct, call init, then setCmdQueue, before any command or
 * status method runs.
 */
package com.jaltatia.hipap.server.monitor;

import com.jaltatia.hipap.server.backend.util.ExceptionUtil;
import com.jaltatia.hipap.server.backend.util.ThreadUtil;

import java.awt.Color;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class SystemTrayHandler extends SystemTrayView {

	private Logger log = Logger.getLogger(SystemTrayHandler.class);

	private StatusBoardHandler board;
	private String processName;
	private String db_path, clean_db_path;

	/**
	 * This is null until setCmdQueue is called, and every command method except setting() offers
	 * to it.
	 */
	private LinkedBlockingQueue<Integer> cmdQueue;
	/**
	 * Changed only through setStarted; checkStatus and updateStatus read it back.
	 */
	private boolean isStarted = false;

	public SystemTrayHandler(String ico_path, String ico_path_stop) {
		super(ico_path, ico_path_stop);

	}

	/**
	 * Returns false and shows an error dialog when the platform has no system tray. In that case
	 * the board is never created, and no listeners are attached.
	 */
	public boolean init() {
		processName = prop.getProperty("processName");
		db_path = prop.getProperty("db_path");
		clean_db_path = prop.getProperty("clean_db_path");
		if (SystemTray.isSupported()) {

			// The board is created only here, so setStarted, checkStatus and updateStatus are
			// usable only after init has returned true.
			board = new StatusBoardHandler(SystemTrayHandler.this);
			item_open_panel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					board.setVisible(true);
					board.setExtendedState(JFrame.NORMAL);
				}
			});
			item_setting.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setting();
				}
			});
			item_restart.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					restart(true);
				}
			});
			item_start.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					start();
				}
			});
			item_stop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stop();
				}
			});
			item_clean_db.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cleanDB();
				}
			});
			item_backup_db.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					backupDB();
				}
			});
			item_restore_db.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					restoreDB();
				}
			});
			item_exit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exit();
				}
			});
			
			icon.addMouseListener(new MouseListener() {
				// left click opens the status board
				@Override
				public void mouseClicked(MouseEvent e) {
					// The equality test, unlike a bit test, accepts only a left click with no
					// modifier keys held. A click count of one or more means single and double
					// clicks both open the board.
					if (e.getModifiers() == InputEvent.BUTTON1_MASK && e.getClickCount() >= 1) {
						board.setVisible(true);
						board.setExtendedState(JFrame.NORMAL);
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Both press and release refresh which of start and stop is enabled, so the
					// menu is current on either event.
					updateStatus();
				}

				@Override
				public void mousePressed(MouseEvent e) {
					updateStatus();
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}
			});

			icon.setToolTip(prop.getProperty("board_title"));
			return true;
		} else {
			JOptionPane.showMessageDialog(null, "System tray is not supported!", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

	}

	public void restart(boolean isShowMessageBox) {
		if (isShowMessageBox) {
			Object[] options = { prop.getProperty("ok"), prop.getProperty("cancel") };  
			int resp = JOptionPane.showOptionDialog(null, 
					prop.getProperty("sure_to_restart"), 
					prop.getProperty("confirm"),
					JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.QUESTION_MESSAGE,	// icon
					null, options, options[0]);
			// With custom options, showOptionDialog returns the index of the button chosen. Index
			// 0 ("ok") equals YES_OPTION; cancel (1) or closing the dialog (-1) sends nothing.
			if (resp == JOptionPane.YES_OPTION) {
				cmdQueue.offer(SessionMonitorThread.CMD_RESTART_SERVER);
			}
		} else {
			cmdQueue.offer(SessionMonitorThread.CMD_RESTART_SERVER);
		}
	}

	public void start() {
		if (cmdQueue == null) {
			log.error("cmd queque is null");
			return;
		}
		cmdQueue.offer(SessionMonitorThread.CMD_START_SERVER);
	}

	public void stop() {
		if (cmdQueue == null) {
			log.error("cmd queque is null");
			return;
		}
		Object[] options = { prop.getProperty("ok"), prop.getProperty("cancel") };  
		int resp = JOptionPane.showOptionDialog(null, 
				prop.getProperty("sure_to_stop"), 
				prop.getProperty("confirm"),
				JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE,	// icon
				null, options, options[0]);
		if (resp == JOptionPane.YES_OPTION) {
			cmdQueue.offer(SessionMonitorThread.CMD_STOP_SERVER);
		}
	}

	/**
	 * Backup and restore queue their commands at once, with no confirmation.
	 */
	public void backupDB() {
		cmdQueue.offer(SessionMonitorThread.CMD_BACKUP_DB);
	}

	public void restoreDB() {
		cmdQueue.offer(SessionMonitorThread.CMD_RESTORE_DB);
	}

	public void cleanDB() {
		Object[] options = { prop.getProperty("ok"), prop.getProperty("cancel") };
		int resp = JOptionPane.showOptionDialog(null,
				prop.getProperty("sure_to_clean"),
				prop.getProperty("confirm"),
				JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE,	// icon
				null, options, options[0]);
		if (resp == JOptionPane.YES_OPTION) {
			cmdQueue.offer(SessionMonitorThread.CMD_CLEAN_DB);
		}
	}

	public void exit() {
		Object[] options = { prop.getProperty("ok"), prop.getProperty("cancel") };  
		int resp = JOptionPane.showOptionDialog(null, 
				prop.getProperty("sure_to_exit"), 
				prop.getProperty("confirm"),
				JOptionPane.OK_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE,	// icon
				null, options, options[0]);
		if (resp == JOptionPane.YES_OPTION) {
			// The exit command is queued, the thread waits 500 ms to give the consumer time to
			// act, then System.exit ends the JVM whether or not the command was handled.
			cmdQueue.offer(SessionMonitorThread.CMD_EXIT);
			ThreadUtil.sleep(500);
			System.exit(0);
		}

	}
	
	public void setting(){
		SettingDialogHandler dialog = SettingDialogHandler.getInstance(this);
		dialog.setVisible(true);
	}

	/**
	 * Start and stop buttons are enabled opposite to each other. The tray image swaps between the
	 * running and stopped icon paths passed to the constructor.
	 */
	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
		board.btnStartServer.setEnabled(!isStarted);
		board.btnStopServer.setEnabled(isStarted);
		if (isStarted) {
			board.lblStatus.setText(prop.getProperty("running_status"));
			board.lblStatus.setForeground(Color.GREEN);
			getTrayIcon().setImage(JTrayIconFactory.getImage(getIconPath()));
		} else {
			board.lblStatus.setText(prop.getProperty("stopped_status"));
			board.lblStatus.setForeground(Color.RED);
			getTrayIcon().setImage(JTrayIconFactory.getImage(getIconStopPath()));
		}
	}

	/**
	 * This sets the tray menu items, which are separate from the board's buttons; start is enabled
	 * only when the server is reported stopped.
	 */
	public void updateStatus() {
		if (checkStatus(processName)) {
			item_start.setEnabled(false);
			item_stop.setEnabled(true);
		} else {
			item_start.setEnabled(true);
			item_stop.setEnabled(false);
		}
	}

	/**
	 * Runs the command line and joins the stdout lines with no separator, so output "a" then "b"
	 * becomes "ab". Stderr is not read. Any exception is logged and whatever was read so far is
	 * returned, which is "" if nothing was read.
	 */
	private String runExe(String filePath) {
		BufferedReader bufReader = null;
		String output = "";
		try {
			Process process = Runtime.getRuntime().exec(filePath);
			bufReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = bufReader.readLine()) != null) {
				output += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(ExceptionUtil.getException(e));
		} finally {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
				log.error(ExceptionUtil.getException(e));
				e.printStackTrace();
			}
		}
		return output;
	}

	/**
	 * The answer comes from the cached isStarted flag, not from the given name. setStarted
	 * re-applies the flag to the board and the icon as a side effect.
	 */
	public boolean checkStatus(String processName) {
		setStarted(isStarted);
		return isStarted;
	}

	public StatusBoardHandler getBoard() {
		return board;
	}

	public LinkedBlockingQueue<Integer> getCmdQueue() {
		return cmdQueue;
	}

	public void setCmdQueue(LinkedBlockingQueue<Integer> cmdQueue) {
		this.cmdQueue = cmdQueue;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public String getDb_path() {
		return db_path;
	}

	public String getClean_db_path() {
		return clean_db_path;
	}

	public TrayIcon getTrayIcon() {
		return icon;
	}

	public String getIconPath() {
		return ico_path;
	}

	public String getIconStopPath() {
		return ico_path_stop;
	}

	public Properties getProp() {
		return prop;
	}

}
