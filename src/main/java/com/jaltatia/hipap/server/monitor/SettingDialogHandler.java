/*
 * Gives the settings dialog its behaviour. At construction it reads the current port from the file
 * named by setting_prop_path and the autorun state from the Windows Run registry key, and keeps
 * both as oldPort and oldCheck. OK validates the port field, writes the port back only if its text
 * changed, queues an enable or disable autorun command on the tray's command queue, and closes the
 * dialog. Every OK path except a rejected port closes the dialog, and so does Cancel. Saving a new
 * port asks whether to restart now; accepting restarts through the tray and updates the status
 * board's port label.
 */
package com.jaltatia.hipap.server.monitor;

import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.jaltatia.hipap.server.backend.util.ExceptionUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * Settings dialog behaviour. getInstance hands back the shared instance until a close path sets
 * instance to null, after which the next call rereads the settings file and the registry.
 */
public class SettingDialogHandler extends SettingDialog {

	private static final long serialVersionUID = 1L;
	private Logger log = Logger.getLogger(SettingDialogHandler.class);
	private static SettingDialogHandler instance;
	/**
	 * Stays "-1" unless loadServerPort finds a port key; it is compared as text against the field
	 * in validateFields and in the OK handler.
	 */
	private String oldPort = "-1";
	/**
	 * Autorun state as read from the registry; together with oldPort it lets validateFields report
	 * that nothing changed.
	 */
	private boolean oldCheck = false;

	
	/**
	 * The tray argument is only used when a new instance is built; later calls return the existing
	 * dialog and ignore it.
	 */
	public static SettingDialogHandler getInstance(SystemTrayHandler tray){
		if (instance == null){
			instance = new SettingDialogHandler(tray);
		}
		return instance;
	}
	public SettingDialogHandler(SystemTrayHandler tray) {
		super(tray);
		initEvent();
	}

	public void initEvent() {
		// Loading runs before the listeners are attached, so oldPort and oldCheck hold the stored
		// values before any click can compare against them.
		loadServerPort();
		loadAutoRun();
		
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// validateFields returns 0 when nothing changed, -1 for a rejected port after
				// showing an error, or the parsed port number otherwise.
				int isValid = validateFields();
				if (isValid == 0){
					dispose();
					instance = null;
				} else {
					if (isValid == -1) {
						// The dialog stays open so the port can be corrected.
						return;
					}
					String newPort = txtServerPort.getText();
					// Text comparison: with "9321" stored and still typed, but the checkbox
					// toggled, validateFields returns 9321, the file is not rewritten, and only
					// the autorun command is queued.
					if(!newPort.equals(oldPort))
					{
						// validateFields has already parsed this same text successfully, so this
						// parse yields the accepted port.
						saveServerPort(Integer.parseInt(txtServerPort.getText()));
					}
					// Queued on every accepted OK, whether or not the checkbox changed.
					queueAutoRunCommand();		
					dispose();
					instance = null;
				}
			}
		});
		
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
				instance = null;
			}
		});

		Document document = txtServerPort.getDocument();
		document.addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	 }
	

	/**
	 * Loads the whole settings file and stores it back with only the port value replaced, so other
	 * keys survive; comments in the file do not, because Properties keeps only key-value pairs.
	 */
	public void saveServerPort(int serverPort) {
		BufferedInputStream input = null;
		FileOutputStream fos = null;
		try {
			Properties setting_prop = new Properties();
			File configFile = new File(tray.prop.getProperty("setting_prop_path"));

			// A missing or empty file is only logged; the OK handler still queues the autorun
			// command and closes the dialog.
			if (!configFile.exists() || configFile.length() <= 0) {
				log.error("Read setting file error!");
				return;
			}
			input = new BufferedInputStream(new FileInputStream(configFile));
			setting_prop.load(input);
			input.close();

			// The port is only ever replaced; if the file has no port key, nothing is written and
			// no restart prompt appears.
			if (setting_prop.containsKey("port")) {
				setting_prop.setProperty("port", "" + serverPort);

				fos = new FileOutputStream(tray.prop.getProperty("setting_prop_path"));
				setting_prop.store(fos, "");
				fos.close(); // 关闭资源
				log.info("set server port is completed!");
				Object[] options = {
						tray.prop.getProperty("ok"),
						tray.prop.getProperty("later"),};
				int resp = JOptionPane.showOptionDialog(null,
						tray.prop.getProperty("sure_to_restart_after_setting"),
						tray.prop.getProperty("confirm"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null, options, options[0]);
				// showOptionDialog returns the index of the chosen button, and YES_OPTION is 0, so
				// only the first ("ok") button restarts; "later" (1) or closing the prompt (-1)
				// just closes the dialog.
				if (resp == JOptionPane.YES_OPTION) {
					dispose();
					tray.restart(false);
					// The board label is changed after restart returns, so the web-page button
					// then builds its URL from the new port.
					tray.getBoard().lblServerportval.setText("" + serverPort);
					instance = null;
				}else{
					dispose();
					instance = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			log.error(ExceptionUtil.getException(e));
			log.error("Read properties file error!");
			return;
		}finally{
			try {
				if (input != null) input.close();
				if (fos != null) fos.close();
			} catch (IOException e) { 
				log.error(ExceptionUtil.getException(e));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the port field and oldPort; a missing file or missing key leaves the field empty and
	 * oldPort at "-1".
	 */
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
			if (setting_prop.containsKey("port")) {
				String port = setting_prop.getProperty("port");
				txtServerPort.setText(port);
				oldPort = port;
			}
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

	/**
	 * For example, "abc" fails to parse and "80" is below 1025; both show the same error and
	 * return -1, while "8080" returns 8080.
	 */
	private int validateFields() {
		int result = -1;
		
		// An unchanged port text with an unchanged checkbox returns 0 without any message.
		if(txtServerPort.getText().equalsIgnoreCase(oldPort) && oldCheck == chckbxAutoRun.isSelected()){
			return 0;
		}
		
		try{
			result = Integer.parseInt(txtServerPort.getText());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Object[] options = { tray.prop.getProperty("close")};

		if (result == -1) {
			JOptionPane.showOptionDialog(null,
					tray.prop.getProperty("server_port_invalid"),
					tray.prop.getProperty("message"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					null, options, options[0]);
			return result;
		}
		
		// Accepted ports are 1025 to 65535, inclusive.
		if ((1025 > result || result > 65535)) {
			JOptionPane.showOptionDialog(null,
					tray.prop.getProperty("server_port_invalid"),
					tray.prop.getProperty("message"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					null, options, options[0]);
			result = -1;
		}
		
		return result;
	}
	
	
	/**
	 * Only queues the command matching the checkbox; this method makes no registry change itself.
	 */
	public void queueAutoRunCommand() {
		if (chckbxAutoRun.isSelected()) {
			this.tray.getCmdQueue().offer(SessionMonitorThread.CMD_ENABLE_AUTORUN);
		}
		else {
			this.tray.getCmdQueue().offer(SessionMonitorThread.CMD_DISABLE_AUTORUN);
		}
	}
	
	/**
	 * set the reg key value
	 * 
	 * @param folder
	 *            the folder of super key
	 * @param subKeyNode
	 *            the sub key node
	 * @param subKeyName
	 *            the sub key name
	 * @param subKeyValue
	 *            the value of sub key value which will be set
	 * @return if success return true, else return false
	 */
	private boolean setRegValue(String folder, String subKeyNode,
			String subKeyName, String subKeyValue) {
		try {
			RegistryKey software = Registry.HKEY_LOCAL_MACHINE
					.openSubKey(folder);
			RegistryKey subKey = software.createSubKey(subKeyNode, "");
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
	 * delete the reg key value
	 */
	private boolean deleteRegValue(String folder, String subKeyNode,
			String subKeyName) {

		try {
			RegistryKey software = Registry.HKEY_LOCAL_MACHINE
					.openSubKey(folder);
			RegistryKey subKey = software.createSubKey(subKeyNode, "");
			subKey.deleteValue(subKeyName);
			subKey.closeKey();
			return true;
		}

		catch (NoSuchKeyException e) {
			System.out.println("NOsuchKey_delete");
		} catch (NoSuchValueException e) {
			System.out.println("NOsuchValue_delete");
		} catch (RegistryException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * get the reg key value
	 * 
	 * @param folder
	 *            the folder of super key
	 * @param subKeyNode
	 *            the sub key node
	 * @param subKeyName
	 *            the sub key name
	 * @return the value of reg key value
	 */
	private String getRegValue(String folder, String subKeyNode,
			String subKeyName) {

		String value = "";

		try{
			RegistryKey software = Registry.HKEY_LOCAL_MACHINE
					.openSubKey(folder);
			RegistryKey subKey = software.openSubKey(subKeyNode);
			value = subKey.getStringValue(subKeyName);
			subKey.closeKey();
		} catch (NoSuchKeyException e) {
			// A missing key or value yields null, which loadAutoRun reads as autorun being off.
			value = null;
		} catch (NoSuchValueException e) {
			value = null;
		} catch (RegistryException e) {
			e.printStackTrace();
			value = null;
		}
        return value;
	}
	
	private void loadAutoRun(){
	    // Any null from getRegValue, whether from a missing key, a missing value or a registry
	    // error, shows autorun as unchecked.
	    if ( null!=getRegValue("SOFTWARE", "Microsoft\\Windows\\CurrentVersion\\Run", "PharosControlServer") ){
		chckbxAutoRun.setSelected(true);
	    } else{
		chckbxAutoRun.setSelected(false);
	    }
	    // Recorded after the checkbox is set, so validateFields compares against the state shown
	    // when the dialog opened.
	    oldCheck = chckbxAutoRun.isSelected();
	}
	
	private String loadProgramPath(){
	    Properties prop = new Properties();
	    BufferedInputStream input = null;
	    try{
			File configFile = new File("./conf/setting/me.properties");
			if (!configFile.exists() || configFile.length() <= 0) {
				log.error("Read setting file error!");
				return null;
			}
			input = new BufferedInputStream(new FileInputStream(configFile));
			prop.load(input);
			input.close();
	    }catch(Exception e1){
	    	log.error(ExceptionUtil.getException(e1));
			e1.printStackTrace();
			log.error("Read properties file error!");
			try {
				if (input != null) input.close();
			} catch (IOException e) { 
				log.error(ExceptionUtil.getException(e));
				e.printStackTrace();			
			}
			return null;
	    }	    
	    return prop.getProperty("program_path");
	}
}
