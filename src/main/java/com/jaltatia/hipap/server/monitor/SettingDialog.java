/*
 * Builds the fixed layout of a modal settings dialog: a server-port field with a range hint, an
 * autorun checkbox, and OK/Cancel buttons, all placed with absolute pixel bounds and labelled from
 * the tray's prop table. The constructor stores the tray before calling initUI, because initUI
 * reads both the status board's bounds and the labels through it. Subclasses attach behaviour to
 * the protected fields.
 */
package com.jaltatia.hipap.server.monitor;

import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SettingDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	protected JTextField txtServerPort;
	protected JButton btnOk;
	protected JButton btnCancel;
	protected JCheckBox chckbxAutoRun;
	protected SystemTrayHandler tray;

	public SettingDialog(SystemTrayHandler tray) {

		// Must be assigned before initUI runs, since initUI dereferences tray for the board bounds
		// and every label text.
		this.tray = tray;
		initUI();
		this.setModal(true);
	}

	public void initUI() {
		Rectangle parentBounds = this.tray.getBoard().getBounds();
		// Places the dialog relative to the status board's top-left corner, at a fixed 385x139
		// size; a board at (100, 100) puts the dialog at (130, 180).
		this.setBounds(parentBounds.x + 30, parentBounds.y + 80, 385, 139);
		this.setTitle(this.tray.prop.getProperty("setting"));
		this.setIconImage(Toolkit.getDefaultToolkit()
				.createImage(this.tray.prop.getProperty("img_setting")));
		this.setResizable(false);
		// With a null layout, each setBounds below is an absolute position inside its parent.
		this.getContentPane().setLayout(null);

		JPanel panelParams = new JPanel();
		panelParams.setBounds(0, 0, 379, 62);
		getContentPane().add(panelParams);
		panelParams.setLayout(null);

		JLabel lblServerPort = new JLabel(this.tray.prop.getProperty("server_port")
				+ " : ");
		lblServerPort.setBounds(10, 10, 92, 15);
		panelParams.add(lblServerPort);

		txtServerPort = new JTextField();
		txtServerPort.setBounds(80, 7, 66, 21);
		panelParams.add(txtServerPort);
		txtServerPort.setColumns(10);

		JLabel lblPortRange = new JLabel(
				this.tray.prop.getProperty("port_range"));
		lblPortRange.setBounds(155, 10, 108, 15);
		panelParams.add(lblPortRange);

		chckbxAutoRun = new JCheckBox("");
		// Starts checked; a subclass may overwrite this after construction from the stored autorun
		// state.
		chckbxAutoRun.setSelected(true);
		// The checkbox x position comes from a property, so its layout can differ per label set; a
		// missing or non-numeric value makes Integer.valueOf throw during construction.
		chckbxAutoRun.setBounds(Integer.valueOf(this.tray.prop.getProperty(
				"auto_run_checkbox_bound")), 31, 54, 23);
		panelParams.add(chckbxAutoRun);

		JLabel lblAutorun = new JLabel(
				this.tray.prop.getProperty("auto_run")
						+ " : ");
		lblAutorun.setBounds(10, 35, 156, 15);
		panelParams.add(lblAutorun);

		JPanel panelButton = new JPanel();
		panelButton.setBounds(0, 67, 379, 40);
		getContentPane().add(panelButton);
		panelButton.setLayout(null);

		btnOk = new JButton(this.tray.prop.getProperty("ok"));
		btnOk.setBounds(223, 0, 70, 23);
		panelButton.add(btnOk);

		btnCancel = new JButton(this.tray.prop.getProperty("cancel"));
		btnCancel.setBounds(297, 0, 70, 23);
		panelButton.add(btnCancel);
	}
}
