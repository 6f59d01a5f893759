/*
 * Connects the status board's buttons to tray operations: start, stop, restart, database
 * backup/reset/restore, settings and exit. It also opens the log folder and the local web page,
 * and lets a right-click in the session table select a row and offer a popup whose kill item logs
 * out that session's credential. At construction the port label is filled from the settings file,
 * and the web-page button builds its URL from that label. Right-button table events are
 * redispatched as left-button events, so the table's own selection handling picks the row under
 * the cursor before the kill item reads the selection.
 */
package com.jaltatia.hipap.server.monitor;

import com.jaltatia.hipap.server.backend.service.SessionService;
import com.jaltatia.hipap.server.backend.util.BrowserUtil;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.MouseInputListener;

import org.apache.log4j.Logger;

public class StatusBoardHandler extends SystemStatusBoard {

	private static final long serialVersionUID = 1L;
	private Logger log = Logger.getLogger(StatusBoardHandler.class);

	public StatusBoardHandler(SystemTrayHandler tray) {
		super(tray);
		init();
	}

	public void init() {
		// Runs before the listeners are attached, so the port label is set before the web-page
		// button can read it.
		loadServerPort();
		btnRestartServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.restart(true);
			}
		});

		btnStartServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.start();
			}
		});

		btnStopServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.stop();
			}
		});
		
		btnBackupDatabase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.backupDB();
			}
		});
		
		btnResetDatabase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.cleanDB();
			}
		});
		
		btnRestoreDatabase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.restoreDB();
			}
		});

		btnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.exit();
			}
		});

		btnSetting.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tray.setting();
			}
		});

		btnViewLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File folder = new File(tray.prop.getProperty("log_path"));

				// A missing log folder is only printed to the console; no message is shown to the
				// user.
				if (!folder.isDirectory()) {
					System.out.println("log folder is not found");
					return;
				}

				String log_file_path = folder.getAbsolutePath();
				try {
					// Windows cmd "start" treats its first quoted argument as a window title, so
					// the blank argument fills that slot and a path containing spaces is opened,
					// not used as the title.
					String[] cmd = new String[5];
					cmd[0] = "cmd";
					cmd[1] = "/c";
					cmd[2] = "start";
					cmd[3] = " ";
					cmd[4] = log_file_path;

					Runtime.getRuntime().exec(cmd);
				} catch (IOException ex) {
					ex.printStackTrace();
					log.error(ExceptionUtil.getException(ex));
				}
			}
		});

		btnOpenWebPage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String url = "http://localhost:"+ lblServerportval.getText();
				BrowserUtil.open(url);
			}
		});
		
        MouseInputListener mouseInputListener = getMouseInputListener(tableSessionInfo);
        tableSessionInfo.addMouseListener(mouseInputListener);
        tableSessionInfo.addMouseMotionListener(mouseInputListener);
		// After the rewriting listener: where the press is the popup trigger, its rewritten press
		// would close a menu shown before it.
		addPopup(tableSessionInfo, tablePopupMenu);
		
		item_kill.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// With no row selected, only a warning is shown and nothing is killed.
				if(tableSessionInfo.getSelectedRowCount() <=0 ) {
					Object[] options = { tray.prop.getProperty("close")};
					JOptionPane.showOptionDialog(tableSessionInfo,tray.prop.getProperty("no_selections"), 
							tray.prop.getProperty("warning"),JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,null, 
							options, options[0]);
					return;
				}
				// Takes the credential from column 3 of the first selected row; a null or empty
				// value kills nothing.
				String credential = (String)tableSessionInfo.getModel().getValueAt(tableSessionInfo.getSelectedRow(), 3);
                if(credential != null && credential.length()>0){
                	killSession(credential);
                }
			}
		});
	}

	public void killSession(String credential) {
		// Only logs the session out; this method does not refresh the table.
		SessionService.logout(credential);
	}
	
	private void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked, because platforms differ on which of the two
				// events is the popup trigger.
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	private void loadServerPort() {
		BufferedInputStream input = null;
		try {
			Properties setting_prop = new Properties();
			File configFile = new File(tray.prop.getProperty("setting_prop_path"));

			if (!configFile.exists() || configFile.length() <= 0) {
				log.error("Read setting file error!");
				return;
			}
			input = new BufferedInputStream(new FileInputStream(configFile));
			setting_prop.load(input);
			input.close();
			
			String port;

			if (setting_prop.containsKey("port")) {
				port = setting_prop.getProperty("port");
			} else {
				// The fallback 9321 applies only when the file lacks a port key; a missing or
				// empty file leaves the label unchanged.
				port = Integer.toString(9321);
			}
			lblServerportval.setText(port);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			log.error(ExceptionUtil.getException(e));
			log.error("Read properties file error!");
			return;
		}finally{
			try {
				if (input != null) input.close();
			} catch (IOException e) { 
				log.error(ExceptionUtil.getException(e));
				e.printStackTrace();			
			}
		}
	}
	
	private static MouseInputListener getMouseInputListener(final JTable jTable){
        return new MouseInputListener(){
            public void mouseClicked(MouseEvent e) {
                processEvent(e);
            }
            public void mousePressed(MouseEvent e) {
                processEvent(e);
            }
            public void mouseReleased(MouseEvent e) {
                processEvent(e);
                if((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)//right clicked
                {
                    if(!e.isControlDown() && !e.isShiftDown())     
                    {
                    }
                }
            }
            public void mouseEntered(MouseEvent e) {
                processEvent(e);
            }
            public void mouseExited(MouseEvent e) {
                processEvent(e);
            }
            public void mouseDragged(MouseEvent e) {
                processEvent(e);
            }
            public void mouseMoved(MouseEvent e) {
                processEvent(e);
            }
            // Clears the button-3 bit and sets the button-1 bit, so Ctrl+right-click
            // (BUTTON3_MASK|CTRL_MASK) becomes BUTTON1_MASK|CTRL_MASK and acts like
            // Ctrl+left-click. The rewritten event reaches this listener again, but it no longer
            // has the button-3 bit, so it is not rewritten a second time.
            private void processEvent(MouseEvent e){
                if((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)//right clicked
                {
                    int modifiers = e.getModifiers();
                    modifiers -= MouseEvent.BUTTON3_MASK;
                    modifiers  |= MouseEvent.BUTTON1_MASK;
                     
                    // The popupTrigger argument is false, so the rewritten copy cannot open the
                    // popup a second time.
                    MouseEvent leftClick = new MouseEvent(e.getComponent(), e.getID(),e.getWhen(), modifiers,
                    e.getX(),e.getY(), e.getClickCount(),false);
                    jTable.dispatchEvent(leftClick);
                }
            }
        };
    }
}
