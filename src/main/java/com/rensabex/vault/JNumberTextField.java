/*
 * Text field that takes digits only; getNumber returns the number typed, or 0 while it is empty.
 */
package com.rensabex.vault;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class JNumberTextField extends JTextField {

	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			@Override
			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				// Typed or pasted text that holds anything but digits is dropped whole.
				if (text != null && text.matches("[0-9]*")) {
					super.insertString(offset, text, attributes);
				}
			}
		};
	}

	public int getNumber() {
		return getText().length() == 0 ? 0 : Integer.parseInt(getText());
	}
}
