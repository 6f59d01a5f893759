package com.jaltatia.hipap.server.monitor;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Tray icons with a Swing menu: the AWT tray shows only AWT menus, so the icon opens the Swing menu
 * itself at the pointer, from a small undecorated window that owns it while it is open.
 */
public class JTrayIconFactory {

	public static Image getImage(String path) {
		return Toolkit.getDefaultToolkit().getImage(path);
	}

	public static TrayIcon createTrayIcon(Image image, final JPopupMenu menu) {
		TrayIcon icon = new TrayIcon(image);
		icon.setImageAutoSize(true);
		final JDialog owner = new JDialog();
		owner.setUndecorated(true);
		owner.setSize(1, 1);
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				owner.setVisible(false);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				owner.setVisible(false);
			}
		});
		icon.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				show(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				show(e);
			}

			private void show(final MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						owner.setLocation(e.getX(), e.getY());
						owner.setVisible(true);
						menu.show(owner.getContentPane(), 0, 0);
						owner.toFront();
					}
				});
			}
		});
		return icon;
	}
}
