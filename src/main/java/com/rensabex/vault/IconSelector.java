/*
 * Modal dialog that shows one button per .png in the program's /resources/ folder, read from the
 * jar or from the classes folder. Clicking a button copies the icon's file name, the form the vault
 * file's "icon" takes, to the clipboard and closes the dialog.
 */
package com.rensabex.vault;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class IconSelector extends JDialog {

	public IconSelector(Dialog owner, final Vault parent) {
		super(owner, "Icon Selector", Dialog.ModalityType.DOCUMENT_MODAL);

		JPanel panel = new JPanel(new GridLayout(0, 8));
		for (final String name : iconNames()) {
			JButton button = new JButton();
			Image image = parent.loadImage("/resources/" + name, null, true);
			if (image != null) button.setIcon(new ImageIcon(image));
			button.setToolTipText(name);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					parent.setClipboard(name, false, true);
					dispose();
				}
			});
			panel.add(button);
		}

		getContentPane().add(new JScrollPane(panel));
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The names of the .png files under resources/ where this class was loaded from, sorted.
	 */
	private static List<String> iconNames() {
		List<String> names = new ArrayList<String>();
		try {
			File location = new File(IconSelector.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (location.isDirectory()) {
				String[] files = new File(location, "resources").list();
				if (files != null) {
					for (String file : files) {
						if (file.endsWith(".png")) names.add(file);
					}
				}
			}
			else {
				JarFile jar = new JarFile(location);
				try {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
						String entry = entries.nextElement().getName();
						if (entry.startsWith("resources/") && entry.endsWith(".png") && entry.indexOf('/', 10) < 0) {
							names.add(entry.substring(10));
						}
					}
				}
				finally {
					jar.close();
				}
			}
		}
		catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
		Collections.sort(names);
		return names;
	}
}
