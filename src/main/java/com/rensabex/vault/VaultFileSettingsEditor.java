/*
 * Modal settings dialog that edits a working copy of the vault's settings. The auto-popup checkbox
 * and the maximum icon size field write into that copy, and Save and Reset are enabled only while
 * it differs from the vault's settings. Reset discards the copy and reloads both controls from the
 * vault. doShow blocks until the dialog closes and then returns whether the copy still differs.
 */
package com.rensabex.vault;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VaultFileSettingsEditor extends JDialog {
	
	private JCheckBox tbIconBarAutoPopup;
	private JNumberTextField tfIconBarMaxIconSize;
	private JButton btSave;
	private JButton btReset;
	private JButton btCancel;
	private Vault parent;
	/**
	 * The working copy; it stays null until the reset() call that ends the constructor.
	 */
	private VaultFileSettings edittedSettings;
	
	public VaultFileSettingsEditor(Vault parent){
		this.parent = parent;
		
		setTitle("Vault Settings");
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		panel.add(mainPanel, BorderLayout.CENTER);
		
		
		tbIconBarAutoPopup = new JCheckBox("Icon Bar Auto Popup");
		tbIconBarAutoPopup.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Runs on every model change, including the setSelected call in reset(), which is
				// why reset() assigns the copy first.
				edittedSettings.iconBarAutoPopup = tbIconBarAutoPopup.isSelected();
				setButtonState();
			}
		});
		mainPanel.add(tbIconBarAutoPopup);
		
		
		tfIconBarMaxIconSize = new JNumberTextField();
		tfIconBarMaxIconSize.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
				
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Reads the field on each key release. The setText call in reset() raises no key
				// event, so reloads bypass this listener.
				edittedSettings.iconBarMaxIconSize = tfIconBarMaxIconSize.getNumber();
				setButtonState();
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				
			}
		});
		
		JPanel tfIconBarMaxIconSizePanel = new JPanel(new BorderLayout());
		tfIconBarMaxIconSizePanel.add(new JLabel("Icon Bar Maximum Icon Size"), BorderLayout.WEST);
		tfIconBarMaxIconSizePanel.add(tfIconBarMaxIconSize, BorderLayout.CENTER);
		mainPanel.add(tfIconBarMaxIconSizePanel);
		
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		btSave = new JButton("Save");
		btSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int dialogResult = JOptionPane.showConfirmDialog(VaultFileSettingsEditor.this, "Are you sure you want to save the settings?", "Save Confirmation", JOptionPane.YES_NO_OPTION);
				// Saving and closing happen only on a Yes answer; No, or dismissing the prompt,
				// keeps the dialog open.
				if(dialogResult == JOptionPane.YES_OPTION) {
					save();
					dispose();
				}
			}
		});
		buttonPanel.add(btSave);
		
		btReset = new JButton("Reset");
		btReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				int dialogResult = JOptionPane.showConfirmDialog(VaultFileSettingsEditor.this, "Are you sure you want to reset the settings?", "Reset Confirmation", JOptionPane.YES_NO_OPTION);
				if(dialogResult == JOptionPane.YES_OPTION) {
					reset();
				}
			}
		});
		buttonPanel.add(btReset);
		
		btCancel = new JButton("Cancel");
		btCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Closes without writing anything to the vault; doShow still returns true if the
				// copy was edited.
				dispose();
			}
		});
		buttonPanel.add(btCancel, BorderLayout.SOUTH);
		
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
		
		// Must follow button creation, because setButtonState touches btSave and btReset.
		reset();
	}   

	/**
	 * Example: changing the size from 32 to 48 makes changed() true and enables both buttons;
	 * typing 32 again disables them.
	 */
	protected void setButtonState() {
		boolean changed = changed();
		
		btSave.setEnabled(changed);
		btReset.setEnabled(changed);
	}

	protected void reset() {
		// The copy constructor dereferences the vault's settings, so they must be non-null here.
		edittedSettings = new VaultFileSettings(parent.vaultFileContents.settings);
		
		tbIconBarAutoPopup.setSelected(edittedSettings.iconBarAutoPopup);
		tfIconBarMaxIconSize.setText(new StringBuilder().append(edittedSettings.iconBarMaxIconSize).toString());
		
		setButtonState();
	}

	/**
	 * Writes the working copy into the vault file as its "settings", keeping everything else in the
	 * file as it is; a locked file is opened and locked again with the held password. The vault's
	 * own settings are left to the reload that follows doShow.
	 */
	protected void save() {
		try {
			String json = new String(Files.readAllBytes(parent.vaultFile.toPath()), StandardCharsets.UTF_8);
			boolean locked = json.startsWith("LOCKED:");
			JsonObject data = JsonParser.parseString(EncryptDecrypt.decrypt(parent.password, json)).getAsJsonObject();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			data.add("settings", gson.toJsonTree(edittedSettings));
			String contents = gson.toJson(data);
			if (locked) contents = EncryptDecrypt.encrypt(parent.password, contents);
			Files.write(parent.vaultFile.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, String.format("Exception occurred while saving file '%s': %s", parent.vaultFile, e.getMessage()), "Save Failure",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	protected boolean changed() {
		return !edittedSettings.equals(parent.vaultFileContents.settings);
	}

	public boolean doShow() {
		
		// With document modality this call blocks until dispose(), so changed() reflects the
		// user's final edits.
		setVisible(true);
		
		return changed();
	}
}
