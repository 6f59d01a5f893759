/*
 * Builds a fixed-layout Swing window that shows the server's status, its port, a session count and
 * a table of sessions, with a grid of action buttons below them. All captions, icon paths and
 * several x positions come from the tray handler's Properties, so the handler and its properties
 * must exist before the window is built. The widget fields are protected and left without
 * listeners here, so other classes in the package set their text and enabled state directly. The
 * window handles its own events: closing goes through the handler's exit confirmation, and
 * minimising hides the window and shows a tray balloon.
 */
package com.jaltatia.hipap.server.monitor;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.SystemUtils;

/**
 * The frame listens to its own window events, and the constructor registers it. Only closing and
 * iconifying do anything.
 */
public class SystemStatusBoard extends JFrame implements WindowListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Top area of the window, 518 by 197 pixels, holding the status labels, the web-page button
	 * and the session table. The button panel sits below it.
	 */
	private final JPanel contentPanel = new JPanel();
	protected JTable tableSessionInfo;
	protected JLabel lblStatus;
	protected JButton btnOpenWebPage, btnViewLog, btnRestartServer,
			btnStartServer, btnStopServer, btnBackupDatabase,
			btnResetDatabase, btnRestoreDatabase, btnSetting, btnExit;
	protected JPopupMenu tablePopupMenu;
	protected JMenuItem item_kill;
	protected JLabel lblServerportval;
	
	/**
	 * Source of every caption and icon path through its prop field, and the target of exit and
	 * tray-balloon calls. It must not be null when initUI runs.
	 */
	protected SystemTrayHandler tray;
	private JLabel lblServerPort;
	protected JLabel labelSessionNum;

	/**
	 * Create the status board window.
	 */
	public SystemStatusBoard(SystemTrayHandler tray) {
		// Assigned before initUI because initUI reads tray.prop on its first lines; swapping the
		// two calls would throw a NullPointerException.
		this.tray = tray;
		initUI();
		this.addWindowListener(this);
		// The board starts hidden. The tray handler shows it with setVisible(true) and
		// setExtendedState(NORMAL).
		this.setVisible(false);
	}

	public void initUI() {
		// On Linux the value labels (status, session count and port value) move 20 pixels right,
		// while their caption labels stay put. For example, lbl_status_bound = 90 places the
		// status text at x 110 on Linux and x 90 elsewhere.
		int linuxOffset = 0;
		if(SystemUtils.IS_OS_LINUX){
			linuxOffset = 20;
		}
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(tray.prop.getProperty("img_title")));
		// Closing does not dispose the frame; windowClosing passes the request to tray.exit(), so
		// choosing cancel in its dialog leaves the window open.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setTitle(tray.prop.getProperty("board_title"));
		setBounds(100, 100, 536, 356);
		// A null layout means every component below is placed by absolute setBounds, and the sizes
		// were chosen together: the frame is 536 by 356, and the two panels are 518 wide.
		getContentPane().setLayout(null);
		contentPanel.setBounds(0, 0, 518, 197);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel);
		contentPanel.setLayout(null);

		JLabel lblRunningStatus = new JLabel(tray.prop.getProperty("server_status") + " : ");
		lblRunningStatus.setBounds(10, 10, 99, 15);
		contentPanel.add(lblRunningStatus);

		lblStatus = new JLabel("");
		// Integer.valueOf throws NumberFormatException if the bound property is missing or not a
		// plain integer, which aborts the whole constructor.
		lblStatus.setBounds(Integer.valueOf(tray.prop.getProperty("lbl_status_bound")) + linuxOffset, 10, 60, 15);
		contentPanel.add(lblStatus);

		lblServerPort = new JLabel(tray.prop.getProperty("lbl_server_port") + " : ");
		lblServerPort.setBounds(Integer.valueOf(tray.prop.getProperty("lbl_serverport_bound")), 10, 115, 15);
		contentPanel.add(lblServerPort);
		
		
		labelSessionNum = new JLabel("");
		// Only the session count is coloured here; the status label's colour is set later with its
		// running or stopped text.
		labelSessionNum.setForeground(Color.YELLOW);
		labelSessionNum.setBounds(Integer.valueOf(tray.prop.getProperty("lbl_sessionnum_bound")) + linuxOffset, 35, 60, 15);
		contentPanel.add(labelSessionNum);
		
		btnOpenWebPage = new JButton(tray.prop.getProperty("open_web_page"));
		btnOpenWebPage.setHorizontalAlignment(SwingConstants.LEFT);
		btnOpenWebPage.setIcon(new ImageIcon(tray.prop.getProperty("img_open_panel")));
		btnOpenWebPage.setBounds(245, 25, 181, 33);
		contentPanel.add(btnOpenWebPage);

		JPanel buttonPane = new JPanel();
		// Starts at y 207, just below the content panel, which ends at y 197, and is 115 tall to
		// hold three rows of buttons.
		buttonPane.setBounds(0, 207, 518, 115);
		getContentPane().add(buttonPane);
		buttonPane.setLayout(null);

		// Buttons form three columns (x 19, 179 and 357) and three rows (y 5, 38 and 71). Each is
		// 33 tall, so the rows touch: 5+33 = 38 and 38+33 = 71.
		btnViewLog = new JButton(tray.prop.getProperty("view_log"));
		btnViewLog.setHorizontalAlignment(SwingConstants.LEFT);
		btnViewLog.setIcon(new ImageIcon(tray.prop.getProperty("img_viewLog")));
		btnViewLog.setBounds(357, 5, 141, 33);
		buttonPane.add(btnViewLog);

		btnRestartServer = new JButton(tray.prop.getProperty("restart"));
		btnRestartServer.setHorizontalAlignment(SwingConstants.LEFT);
		btnRestartServer.setIcon(new ImageIcon(tray.prop.getProperty("img_restart")));
		btnRestartServer.setBounds(19, 5, 141, 33);
		buttonPane.add(btnRestartServer);

		btnStartServer = new JButton(tray.prop.getProperty("start"));
		btnStartServer.setHorizontalAlignment(SwingConstants.LEFT);
		btnStartServer.setIcon(new ImageIcon(tray.prop.getProperty("img_start")));
		// Start takes the bottom row (y 71) although it is created before stop, which takes the
		// middle row (y 38). Screen order follows the y values, not the order of the code.
		btnStartServer.setBounds(19, 71, 141, 33);
		buttonPane.add(btnStartServer);

		btnStopServer = new JButton(tray.prop.getProperty("stop"));
		btnStopServer.setHorizontalAlignment(SwingConstants.LEFT);
		btnStopServer.setIcon(new ImageIcon(tray.prop.getProperty("img_stop")));
		btnStopServer.setBounds(19, 38, 141, 33);
		buttonPane.add(btnStopServer);

		btnBackupDatabase = new JButton(tray.prop.getProperty("backup_db"));
		btnBackupDatabase.setHorizontalAlignment(SwingConstants.LEFT);
		btnBackupDatabase.setIcon(new ImageIcon(tray.prop.getProperty("img_backup")));
		btnBackupDatabase.setBounds(179, 38, 159, 33);
		buttonPane.add(btnBackupDatabase);

		btnResetDatabase = new JButton(tray.prop.getProperty("reset_db"));
		btnResetDatabase.setHorizontalAlignment(SwingConstants.LEFT);
		btnResetDatabase.setIcon(new ImageIcon(tray.prop.getProperty("img_reset")));
		btnResetDatabase.setBounds(179, 71, 159, 33);
		buttonPane.add(btnResetDatabase);

		btnSetting = new JButton(tray.prop.getProperty("setting"));
		btnSetting.setHorizontalAlignment(SwingConstants.LEFT);
		btnSetting.setIcon(new ImageIcon(tray.prop.getProperty("img_setting")));
		btnSetting.setBounds(357, 38, 141, 33);
		buttonPane.add(btnSetting);

		btnExit = new JButton(tray.prop.getProperty("exit"));
		btnExit.setHorizontalAlignment(SwingConstants.LEFT);
		btnExit.setIcon(new ImageIcon(tray.prop.getProperty("img_exit")));
		btnExit.setBounds(357, 71, 141, 33);
		buttonPane.add(btnExit);

		btnRestoreDatabase = new JButton(tray.prop.getProperty("restore_db"));
		btnRestoreDatabase.setHorizontalAlignment(SwingConstants.LEFT);
		btnRestoreDatabase.setIcon(new ImageIcon(tray.prop.getProperty("img_restore")));
		btnRestoreDatabase.setBounds(179, 5, 159, 33);
		buttonPane.add(btnRestoreDatabase);

		JLabel lblSessionsInformation = new JLabel(tray.prop.getProperty("session_info"));
		lblSessionsInformation.setBounds(10, 35, 154, 15);
		contentPanel.add(lblSessionsInformation);

		tableSessionInfo = new JTable();
		// The model starts with zero rows and four columns named from the properties. Rows are
		// added by whoever fills the table.
		tableSessionInfo.setModel(new DefaultTableModel(new Object[][] {},
				new String[] {tray.prop.getProperty("table_col_username"),
						tray.prop.getProperty("table_col_role"),
						tray.prop.getProperty("table_col_address"),
						tray.prop.getProperty("table_col_sessionID") }) {
			// All four columns are read-only. The model calls this with model column indexes 0 to
			// 3, so the array length must match the column count.
			boolean[] columnEditables = new boolean[] { false, false, false, false };
			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		tableSessionInfo.getColumnModel().getColumn(0).setPreferredWidth(120);
		tableSessionInfo.getColumnModel().getColumn(1).setPreferredWidth(60);
		tableSessionInfo.getColumnModel().getColumn(2).setPreferredWidth(120);
		// hide the session ID column
		tableSessionInfo.getColumnModel().getColumn(3).setPreferredWidth(0);
		// Setting both the maximum and the minimum width to 0 pins the column shut, so the user
		// cannot drag it open. The session ID stays in the model at index 3 for code that reads a
		// selected row.
		tableSessionInfo.getColumnModel().getColumn(3).setMaxWidth(0); 
		tableSessionInfo.getColumnModel().getColumn(3).setMinWidth(0); 
		tableSessionInfo.getColumnModel().getColumn(3).setWidth(0); 
		tableSessionInfo.getTableHeader().getColumnModel().getColumn(3).setMaxWidth(0);
		tableSessionInfo.getTableHeader().getColumnModel().getColumn(3).setMinWidth(0);
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);
		// DefaultTableModel reports Object.class for every column, so this renderer centres text
		// in all four columns.
		tableSessionInfo.setDefaultRenderer(Object.class, centerRenderer);

		int horizontalPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		int verticalPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
		// JScrollPane takes (view, vertical policy, horizontal policy), hence vertical first.
		JScrollPane scrollPane = new JScrollPane(tableSessionInfo, verticalPolicy, horizontalPolicy);
		scrollPane.setBorder(null); // No more crummy double border.
		// The pane is 137 tall from y 60, so it ends at y 197, the bottom edge of the content
		// panel.
		scrollPane.setBounds(10, 60, 500, 137);
		contentPanel.add(scrollPane);
		
		lblServerportval = new JLabel("");
		// This label gets the same Linux offset as the other value labels, keeping it clear of the
		// port caption placed at lbl_serverport_bound.
		lblServerportval.setBounds(Integer.valueOf(tray.prop.getProperty("lbl_serverportnum_bound")) + linuxOffset, 10, 54, 15);
		contentPanel.add(lblServerportval);
		
		// The popup is only built here; this class neither attaches it to the table nor gives
		// item_kill an action.
		tablePopupMenu = new JPopupMenu();
		item_kill = new JMenuItem(tray.prop.getProperty("item_kill"));
		item_kill.setIcon(new ImageIcon(tray.prop.getProperty("img_kick")));
		tablePopupMenu.add(item_kill);
		
	}

	public SystemTrayHandler getTray() {
		return tray;
	}

	/**
	 * Swapping the handler does not rebuild the UI, so texts loaded from the old handler's
	 * properties stay on screen.
	 */
	public void setTray(SystemTrayHandler tray) {
		this.tray = tray;
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	/**
	 * tray.exit() shows an OK/cancel dialog. On OK it queues the exit command, waits 500 ms and
	 * ends the JVM; on cancel nothing happens.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		tray.exit();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
		// The frame is hidden and its native resources released. A later setVisible(true) from the
		// tray handler rebuilds it, and its setExtendedState(NORMAL) call keeps it from coming
		// back iconified.
		super.setVisible(false);
		super.dispose();
		// A null caption shows only the message text from minimise_title in the tray balloon.
		tray.icon.displayMessage(null, tray.prop.getProperty("minimise_title"), TrayIcon.MessageType.INFO);
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

}
