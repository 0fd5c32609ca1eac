/*
 * Modal password prompt: an optional message of one or more lines above a password field and two
 * buttons. setVisible(true) blocks until the OK button, Enter, the other button or closing ends
 * it; getPassword then returns the text entered after OK and "" otherwise.
 */
package com.rensabex.vault;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

public class PasswordDialog extends JDialog {

	private JPasswordField pfPassword = new JPasswordField(20);
	private String password = "";

	public PasswordDialog(String title, String okText, String cancelText, String message) {
		setTitle(title);
		setModal(true);

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		if (message != null) {
			JTextArea taMessage = new JTextArea(message);
			taMessage.setEditable(false);
			taMessage.setOpaque(false);
			panel.add(taMessage, BorderLayout.NORTH);
		}
		panel.add(pfPassword, BorderLayout.CENTER);

		JButton btOk = new JButton(okText);
		btOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				password = new String(pfPassword.getPassword());
				dispose();
			}
		});
		JButton btCancel = new JButton(cancelText);
		btCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(btOk);
		buttonPanel.add(btCancel);
		panel.add(buttonPanel, BorderLayout.SOUTH);

		// Enter in the field presses the OK button.
		getRootPane().setDefaultButton(btOk);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Empties the field and the answer; the unlock prompt is reused, and closing it after a clear
	 * gives "".
	 */
	public void clear() {
		pfPassword.setText("");
		password = "";
	}

	public String getPassword() {
		return password;
	}
}
