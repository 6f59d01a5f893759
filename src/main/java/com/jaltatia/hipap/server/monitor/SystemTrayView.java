/*
 * Loads the monitor's Properties file and builds the tray popup menu and tray icon that the
 * handler subclass wires to actions. The constructor stores the two icon paths and calls initUI.
 * initUI sets the look and feel, loads the properties, creates the menu items with text and icons
 * from those properties, and adds a TrayIcon showing the running-state image. initUI returns false
 * if the file is missing, empty or unreadable, if the tray is unsupported, or if adding the icon
 * fails. The constructor discards that result.
 */
package com.jaltatia.hipap.server.monitor;

import com.jaltatia.hipap.server.backend.service.RL;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

public class SystemTrayView {
	private Logger log = Logger.getLogger(SystemTrayView.class);
	/**
	 * The path is resolved once, when the class loads, from the RL key.
	 */
	private static final String PROPERTIES_FILE_PATH = RL.get("MONITOR_SETTING.FILEPATH");
	
	protected JPopupMenu menu;
	protected TrayIcon icon;
	protected JMenuItem item_open_panel, item_restart, item_stop, item_start, item_clean_db, item_backup_db,
			item_restore_db, item_setting, item_exit;
	/**
	 * Shared with subclasses and the status board as the single source of captions, icon paths and
	 * layout offsets.
	 */
	protected Properties prop;
	protected String ico_path, ico_path_stop;

	public SystemTrayView(String ico_path, String ico_path_stop) {
		this.ico_path = ico_path;
		this.ico_path_stop = ico_path_stop;
		initUI();
	}

	public boolean initUI() {
		setLookAndFeel();
		BufferedInputStream input = null;
		try {
			// The Properties object is created before the file check, so prop is non-null, though
			// empty, even when loading fails.
			prop = new Properties();
			File configFile = new File(PROPERTIES_FILE_PATH);
			// A zero-length file is treated the same as a missing one, and initUI returns before
			// any menu item is built.
			if (!configFile.exists() || configFile.length() <= 0) {
				log.error("Read setting file error!");
				return false;
			} else {
				input = new BufferedInputStream(new FileInputStream(configFile));
				prop.load(input);
				input.close();
			}
		} catch (Exception e1) {
			log.error(ExceptionUtil.getException(e1));
			e1.printStackTrace();
			log.error("Read properties file error!");
			try {
				// This closes the stream only if the failure came before the close in the try
				// block.
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				log.error(ExceptionUtil.getException(e));
				e.printStackTrace();
			}
			return false;

		}
		if (SystemTray.isSupported()) {

			// build the tray popup menu
			menu = new JPopupMenu();

			item_open_panel = new JMenuItem(prop.getProperty("open_panel"));
			item_open_panel.setIcon(new ImageIcon(prop.getProperty("img_open_panel")));
			menu.add(item_open_panel);

			item_setting = new JMenuItem(prop.getProperty("setting"));
			item_setting.setIcon(new ImageIcon(prop.getProperty("img_setting")));
			menu.add(item_setting);

			menu.addSeparator();

			item_restart = new JMenuItem(prop.getProperty("restart"));
			item_restart.setIcon(new ImageIcon(prop.getProperty("img_restart")));
			menu.add(item_restart);

			item_start = new JMenuItem(prop.getProperty("start"));
			item_start.setIcon(new ImageIcon(prop.getProperty("img_start")));
			menu.add(item_start);

			item_stop = new JMenuItem(prop.getProperty("stop"));
			item_stop.setIcon(new ImageIcon(prop.getProperty("img_stop")));
			menu.add(item_stop);

			menu.addSeparator();

			item_clean_db = new JMenuItem(prop.getProperty("reset_db"));
			item_clean_db.setIcon(new ImageIcon(prop.getProperty("img_reset")));
			menu.add(item_clean_db);

			item_backup_db = new JMenuItem(prop.getProperty("backup_db"));
			item_backup_db.setIcon(new ImageIcon(prop.getProperty("img_backup")));
			menu.add(item_backup_db);

			item_restore_db = new JMenuItem(prop.getProperty("restore_db"));
			item_restore_db.setIcon(new ImageIcon(prop.getProperty("img_restore")));
			menu.add(item_restore_db);

			menu.addSeparator();

			item_exit = new JMenuItem(prop.getProperty("exit"));
			item_exit.setIcon(new ImageIcon(prop.getProperty("img_exit")));
			menu.add(item_exit);

			// The icon starts with the running-state image. setStarted in the handler swaps it
			// afterwards.
			icon = JTrayIconFactory.createTrayIcon(JTrayIconFactory.getImage(ico_path), menu);
			SystemTray tray = SystemTray.getSystemTray();
			try {
				// If the add fails, the exception is logged and initUI returns false, leaving icon
				// created but not shown.
				tray.add(icon);
				return true;
			} catch (Exception e1) {
				e1.printStackTrace();
				log.error(ExceptionUtil.getException(e1));
				return false;
			}
		} else {
			return false;
		}

	}

	private void setLookAndFeel() {
		try {
			// The look and feel is loaded by class name. On any failure the error is logged, Swing
			// keeps its current look and feel, and loading continues.
			UIManager.setLookAndFeel("com.nilo.plaf.nimrod.NimRODLookAndFeel");
		} catch (ClassNotFoundException e) {
			log.error(ExceptionUtil.getException(e));
			e.printStackTrace();
		} catch (InstantiationException e) {
			log.error(ExceptionUtil.getException(e));
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			log.error(ExceptionUtil.getException(e));
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			log.error(ExceptionUtil.getException(e));
			e.printStackTrace();
		}
	}

}
