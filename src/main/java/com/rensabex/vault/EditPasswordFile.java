/*
 * A modal Swing editor for one vault file. It reads the file, runs it through EncryptDecrypt with
 * the parent's password, and shows the result as editable JSON. After every key release,
 * setCheckField parses the text into VaultFile with Gson, and the result drives the Save, Check,
 * Reload and Decrypt buttons and a cyan highlight on the failing line. saveAndDispose reads a
 * password from PasswordDialog, encrypts the entries and optionally the whole file, writes it, and
 * stores that password on the parent. doShow blocks on the modal dialog and returns the changed
 * flag that a successful save sets. The bottom of the window holds exactly one of three button
 * bars (edit, search, tools), and these are swapped in and out of the SOUTH region.
 */
package com.rensabex.vault;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

public class EditPasswordFile extends JDialog {

	JPanel panel;
	/**
	 * Shared across instances: the close colour marks Cancel, End Search and Close Tools, and the
	 * save colour marks Save and the "OK" state of the check field.
	 */
	private static Color colorClose = Color.ORANGE;
	private static Color colorSave = new Color(144, 237, 156);
	
    private JLabel lbDescription;
    private JTextArea taText;
	/**
	 * Painter for the error-line highlight that setCheckField adds and later removes through
	 * currentErrorHighlight.
	 */
	private Highlighter.HighlightPainter cyanPainter = new DefaultHighlighter.DefaultHighlightPainter(Color.cyan);
    /**
     * Receives every document edit through the undoable-edit listener. reload empties it so that
     * undo cannot step back past the freshly loaded text.
     */
    protected UndoManager undoManager = new UndoManager();

    private JTextField tfCheckField;

	JPanel editButtonPanel = new JPanel();
    private JButton btHelp;
    private JButton btDecrypt;
    private JButton btSearch;
    private JButton btTools;
    private JButton btSave;
    private JButton btCheck;
    private JButton btReload;
    private JButton btCancel;

    JPanel searchPanel = new JPanel();
    private JButton btSearchUp;
    private JButton btSearchDown;
    private JTextField tfSearchText;
    private JButton btCloseSearch;
    
    JPanel toolsPanel = new JPanel();
    private JButton btIconSelector;
    private JButton btColorChooser;
    private JButton btCloseTools;

    /**
     * Supplies the password used to decrypt, the help text and the clipboard used by the colour
     * chooser; saveAndDispose overwrites its password.
     */
    private Vault parent;
    private File vaultFile;
    /**
     * Text as last loaded or decrypted. Save is enabled only while the editor text differs from
     * it.
     */
    private String originalContents;
    /**
     * Becomes true only in saveAndDispose and is what doShow returns.
     */
    private boolean changed = false;

	/** Indicates current status of file */
	boolean isOK = true;

	/** Used to remember where the 'error' highlight is */
	private Object currentErrorHighlight;
	
	/** Used to remember where the 'search' highlight is */
	private Object currentSearchHighlight;

	/**
	 * Constructor
	 * @param parent Parent frame
	 * @param vaultFile File to open
	 */
	public EditPasswordFile(Vault parent, File vaultFile) {
		this.parent = parent;
		this.vaultFile = vaultFile;
        setTitle("Edit Vault File");
        
        // Document-modal, so setVisible in doShow does not return until dispose is called and
        // other windows of the same document receive no input meanwhile.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        panel = new JPanel();
        panel.setLayout(new BorderLayout());

        lbDescription = new JLabel("<DESCRIPTION>,<PASSWORD>,<CTRL PASSWORD>,<SHIFT PASSWORD>");
        panel.add(lbDescription, BorderLayout.NORTH);
        
        // One listener serves both the text area and the search field. It acts on keyReleased, so
        // the document already contains the typed change when the button states are recomputed
        // below.
        KeyListener keyListener = new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent ke) {
				// Each shortcut is wrapped in try/catch because UndoManager throws when there is
				// nothing to undo or redo, and the search and swap helpers may fail on an empty
				// document.
				if (ke.getKeyCode() == KeyEvent.VK_Z && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						undoManager.undo();
					} catch (Exception e) {
						// Ignore, probably because no undo is available
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_Y && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						undoManager.redo();
					} catch (Exception e) {
						// Ignore, probably because no redo is available
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_F && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						swapButtonBar();
					} catch (Exception e) {
						// Ignore, don't care if switch fails
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_N && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						searchNext(true);
					} catch (Exception e) {
						// Ignore, don't care if search fails
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_ENTER && (ke.getModifiers() & KeyEvent.CTRL_MASK) == 0
						&& searchPanel.getParent() != null) {
					try {
						searchNext(false);
					} catch (Exception e) {
						// Ignore, don't care if search fails
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_P && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						searchPrevious(true);
					} catch (Exception e) {
						// Ignore, don't care if search fails
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_T && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
					try {
						showToolButtons();
					} catch (Exception e) {
						// Ignore, don't care if switch fails
					}
				}
				else if (ke.getKeyCode() == KeyEvent.VK_ENTER && (ke.getModifiers() & KeyEvent.CTRL_MASK) != 0
						&& searchPanel.getParent() != null) {
					try {
						searchPrevious(false);
					} catch (Exception e) {
						// Ignore, don't care if search fails
					}
				}
				// Revalidates first, so isOK is current. Save then needs valid text that differs
				// from originalContents: typing a character and undoing it makes the texts equal
				// again and disables Save. Check and Reload are available whenever there is an
				// error or an unsaved change.
				setCheckField();
				btSave.setEnabled(isOK && originalContents!= null && !originalContents.equals(taText.getText()));
				btCheck.setEnabled(!isOK || btSave.isEnabled());
		        btReload.setEnabled(!isOK || btSave.isEnabled());
		        btDecrypt.setEnabled(isOK);
		        // Search arrows are enabled only for a non-empty query that occurs somewhere in
		        // the text, compared case-insensitively like searchAll.
		        btSearchUp.setEnabled(tfSearchText.getText().length() > 0
		        		&& taText.getText().toLowerCase().contains(tfSearchText.getText().toLowerCase()));
		        btSearchDown.setEnabled(btSearchUp.isEnabled());
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		};
        
        taText = new JTextArea("");
        taText.setRows(30);
        taText.setColumns(80);
        taText.addKeyListener(keyListener);

		// Feeds every insert and remove into undoManager, including those caused by setText in
		// reload and decrypt.
		taText.getDocument().addUndoableEditListener(new UndoableEditListener() {

			@Override
			public void undoableEditHappened(UndoableEditEvent e) {
				undoManager.addEdit(e.getEdit());
			}
		});
        JScrollPane taTextScrollPane = new JScrollPane(taText, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        panel.add(taTextScrollPane, BorderLayout.CENTER);

        tfCheckField = new JTextField();
        tfCheckField.setEditable(false);
        panel.add(tfCheckField, BorderLayout.NORTH);

        // Left, middle and right flow panels keep Help and Decrypt, Search and Tools, and Save,
        // Check, Reload and Cancel in three separate groups.
        editButtonPanel.setLayout(new BorderLayout());
        JPanel editButtonPanelLeft = new JPanel(new FlowLayout());
        JPanel editButtonPanelMiddle = new JPanel(new FlowLayout());
        JPanel editButtonPanelRight = new JPanel(new FlowLayout());
        editButtonPanel.add(editButtonPanelLeft, BorderLayout.WEST);
        editButtonPanel.add(editButtonPanelMiddle, BorderLayout.CENTER);
        editButtonPanel.add(editButtonPanelRight, BorderLayout.EAST);
        panel.add(editButtonPanel, BorderLayout.SOUTH);
        
        btHelp = new JButton("Help");
        btHelp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				help();
			}
		});
        editButtonPanelLeft.add(btHelp);

        btDecrypt = new JButton("Decrypt");
        btDecrypt.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Decrypting rewrites the whole text, so the user must confirm it first.
				int dialogResult = JOptionPane.showConfirmDialog(EditPasswordFile.this,
						"Are you sure you want to decrypt the vault file?"
						+ "\n\nThe file will be reformatted, unknown elements and comments will be removed"
						+ "\nand unset elements will be added with their default values."
						+ "\n\nNote that the file will be encrypted again when it is saved."
						, "Decrypt Confirmation", JOptionPane.YES_NO_OPTION);

				if (dialogResult == JOptionPane.YES_OPTION){
					decrypt();
				}
			}
		});
        editButtonPanelLeft.add(btDecrypt);
        
        
        btSearch = new JButton("Search");
        btSearch.setToolTipText("<CTRL>-F");
        btSearch.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				showSearchButtons();
			}
		});
        editButtonPanelMiddle.add(btSearch);
        
        btTools = new JButton("Tools");
        btTools.setToolTipText("<CTRL>-T");
        btTools.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				showToolButtons();
			}
		});
        editButtonPanelMiddle.add(btTools);
        		
        btSave = new JButton("Save");
        btSave.setBackground(colorSave);
        btSave.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Save asks for confirmation, and saveAndDispose then asks for the encryption
				// password.
				int dialogResult = JOptionPane.showConfirmDialog(EditPasswordFile.this,
						"Are you sure you want to save the vault file?", "Save Confirmation", JOptionPane.YES_NO_OPTION);

				if (dialogResult == JOptionPane.YES_OPTION){
					saveAndDispose();
				}
			}
		});
        editButtonPanelRight.add(btSave);

        btCheck = new JButton("Check");
        btCheck.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				check();
			}
		});
        editButtonPanelRight.add(btCheck);
        
        btReload = new JButton("Reload");
        btReload.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Reload discards every edit, so it is confirmed first.
				int dialogResult = JOptionPane.showConfirmDialog(EditPasswordFile.this,
						"Are you sure you want to reload the vault file?\nAll changes will be lost.", "Reload Confirmation", JOptionPane.YES_NO_OPTION);

				if (dialogResult == JOptionPane.YES_OPTION){
					reload();
				}
			}
		});
        editButtonPanelRight.add(btReload);
		
        btCancel = new JButton("Cancel");
        btCancel.setBackground(colorClose);
        btCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
        editButtonPanelRight.add(btCancel, BorderLayout.SOUTH);

        btSearchUp = new JButton("Search Up");
        btSearchUp.setToolTipText("<CTRL>-P");
        btSearchUp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				searchPrevious(true);
			}
		});

        btSearchDown = new JButton("Search Down");
        btSearchDown.setToolTipText("<CTRL>-N");
        btSearchDown.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				searchNext(true);
			}
		});

        tfSearchText = new JTextField("", 20);
        tfSearchText.addKeyListener(keyListener);

        btCloseSearch = new JButton("End Search");
        btCloseSearch.setToolTipText("<CTRL>-F");
        btCloseSearch.setBackground(colorClose);
        btCloseSearch.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showEditButtons();
			}
		});

        searchPanel.add(tfSearchText);
        searchPanel.add(btSearchUp);
        searchPanel.add(btSearchDown);
        searchPanel.add(btCloseSearch);
        
        btIconSelector = new JButton("Icon Selector");
        btIconSelector.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				showIconSelector();
			}
		});
        btColorChooser = new JButton("Color Chooser");
        btColorChooser.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				showColorChooser();
			}
		});
        btCloseTools = new JButton("Close Tools");
        btCloseTools.setBackground(colorClose);
        btCloseTools.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showEditButtons();
			}
		});

        toolsPanel.add(btIconSelector);
        toolsPanel.add(btColorChooser);
        toolsPanel.add(btCloseTools);

        // The dialog is packed and centred before reload, which fills the text area, sets the
        // initial button states and runs the first check.
        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(null);
        reload();
	}


	
	/**
	 * Show the Edit buttons, hide the Search buttons
	 */
	protected void showEditButtons() {
		// Removing a panel that is not a child does nothing, so both alternatives can be removed
		// unconditionally. revalidate and repaint are needed because the children of an already
		// visible container change.
		panel.remove(searchPanel);
		panel.remove(toolsPanel);
		panel.add(editButtonPanel, BorderLayout.SOUTH);
		panel.revalidate();
		panel.repaint();
		taText.requestFocus();
	}
	
	/**
	 * Show the Search buttons, hide the Edit buttons
	 */
	protected void showSearchButtons() {
		panel.remove(editButtonPanel);
		panel.remove(toolsPanel);
		panel.add(searchPanel, BorderLayout.SOUTH);
		panel.revalidate();
		panel.repaint();
		tfSearchText.requestFocus();
	}

	/**
	 * Show the Tool buttons, hide the Edit and Search buttons
	 */
	protected void showToolButtons() {
		panel.remove(editButtonPanel);
		panel.remove(searchPanel);
		panel.add(toolsPanel, BorderLayout.SOUTH);
		panel.revalidate();
		panel.repaint();
		taText.requestFocus();
	}

	/**
	 * Swap the button bar (Edit vs Search)
	 */
	protected void swapButtonBar() {
		// Uses whether the search bar is attached as the current state: from the edit or tools bar
		// Ctrl-F opens search, and from search it returns to the edit bar.
		if (searchPanel.getParent() != null) {
			showEditButtons();
		}
		else {
			showSearchButtons();
		}
	}

	/**
	 * Gather list of all found positions
	 */
	private List<Integer> searchAll() {
		// Finds every case-insensitive match start. Advancing by one instead of by the query
		// length also keeps overlapping matches, so "aa" in "aaa" yields [0, 1]. An empty query
		// gives an empty list.
		List<Integer> result = new ArrayList<Integer>();

		if (tfSearchText.getText().length() != 0) {
			int lastIndex = 0;
			while (lastIndex != -1) {
				lastIndex = taText.getText().toLowerCase().indexOf(tfSearchText.getText().toLowerCase(), lastIndex);
				if (lastIndex !=  -1) {
					result.add(lastIndex);
					++lastIndex;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Move to the previous occurrence of the search text
	 * @param focusText Should the text be focused
	 */
	protected void searchPrevious(boolean focusText) {
		List<Integer> foundPositions = searchAll();
		if (foundPositions.size() != 0) {
			// Takes the last match that starts strictly before the caret. With matches [3, 10, 20]
			// a caret at 10 moves to 3, and a caret at 3 finds none and wraps to 20.
			int caretPosition = taText.getCaretPosition();
			int newCaretPosition = -1;
			for (int i = 0; i < foundPositions.size(); i++) {
				if (foundPositions.get(i) >= caretPosition) {
					break;
				}
				newCaretPosition = foundPositions.get(i);
			}
			if (newCaretPosition == -1) {
				// None before current position, wrap around to the last one
				newCaretPosition = foundPositions.get(foundPositions.size() - 1);
			}
			taText.setCaretPosition(newCaretPosition);
			if (focusText) {
				taText.requestFocus();
			}
		}
	}

	
	/**
	 * Move to the next occurrence of the search text
	 * @param focusText Should the text be focused
	 */
	protected void searchNext(boolean focusText) {
		List<Integer> foundPositions = searchAll();
		if (foundPositions.size() != 0) {
			int caretPosition = taText.getCaretPosition();
			int newCaretPosition = -1;
			for (int i = 0; i < foundPositions.size(); i++) {
				// Takes the first match that starts strictly after the caret, so repeated presses
				// advance even though the caret sits on a match start. With [3, 10, 20] a caret at
				// 10 moves to 20, and a caret at 20 wraps to 3.
				if (foundPositions.get(i) > caretPosition) {
					newCaretPosition = foundPositions.get(i);
					break;
				}
			}
			if (newCaretPosition == -1) {
				// None after current position, wrap around to the first one
				newCaretPosition = foundPositions.get(0);
			}
			taText.setCaretPosition(newCaretPosition);
			if (focusText) {
				taText.requestFocus();
			}
		}
	}

	
	/**
	 * Reload the file from the file system, discarding all pending changes.
	 */
	protected void reload() {
		try {
			// Starts from an empty baseline. A missing file is created empty, and a failed
			// creation is ignored so that the canRead check below reports it.
			originalContents = "";
			if (!vaultFile.exists()) {
				try {
					vaultFile.createNewFile();
				} catch (IOException e) {
				}
			}
			if (vaultFile.canRead()) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(vaultFile));
					String line;
					// Lines are joined with single newlines and no trailing newline, so a file
					// ending in a newline loads without it.
					while ((line = reader.readLine()) != null) {
						if (originalContents.length() > 0) {
							originalContents += "\n";
						}
						originalContents += line;
					}
					reader.close();
				}
				catch (Exception e) {
					JOptionPane.showMessageDialog(this, String.format("Exception occurred trying to read '%s': %s", vaultFile, e.getMessage()), "Reload Failure", JOptionPane.ERROR_MESSAGE);
				}
			}
			else {
				JOptionPane.showMessageDialog(this, String.format("Cannot read file '%s'.", vaultFile), "Reload Failure", JOptionPane.WARNING_MESSAGE);
			}
			// The joined text is passed with the parent's password to EncryptDecrypt.decrypt, and
			// that result becomes both the baseline and the editor content.
			originalContents = EncryptDecrypt.decrypt(parent.password, originalContents);
			// Editor text now equals the baseline, so nothing is saveable or reloadable until the
			// next key release recomputes the states.
			btSave.setEnabled(false);
			btCheck.setEnabled(false);
			btReload.setEnabled(false);
			taText.setText(originalContents);
			taText.setCaretPosition(0);
			taText.requestFocus();
			// Discarding after setText keeps the load itself from being undoable.
			undoManager.discardAllEdits();
		}
		finally {
			// Runs in finally so the check field and highlight describe the current text even when
			// loading reports an error.
			setCheckField();
		}
	}

	/**
	 * Display help
	 */
	protected void help() {
		// Help is delegated to the parent's about dialog, with this dialog as owner.
		parent.about("Help", this);
	}
	
	/**
	 * Decrypt
	 */
	protected void decrypt() {
		// First decrypt the original content
		originalContents = decryptText(originalContents);
		
		// We will need to restore position in file later, find line number
		int lineno = 0;
		String text = taText.getText();
		
		// Counts the newlines before the caret, giving the caret's zero-based line. This lets the
		// caret return to the same line after pretty-printing changes the character offsets.
		for (int i = 0; i < taText.getCaretPosition(); i++) {
			if (text.charAt(i) == '\n') {
				++lineno;
			}
		}
		
		// Now decrypt actual text
		text = decryptText(text);
		// This setText goes through the undo listener, so Ctrl-Z can undo the decryption.
		taText.setText(text);

		try {
			// Now find new caret position
			int pos = 0;
			// Walks the new text and stops just after the lineno-th newline; a caret on the third
			// line (two newlines) ends at the start of the third line. Any exception leaves the
			// caret where setText put it.
			for (int i = 0; lineno > 0 && i++ < text.length(); ) {
				if (text.charAt(i) == '\n') {
					pos = i + 1;
					--lineno;
				}
			}
			
			// Set position in text as previous position (at least line number is correct)
			taText.setCaretPosition(pos);
		}
		catch (Exception e) {
			// Ignore, don't care too much about this
		}
		taText.requestFocus();
	}
	
	/**
	 * Decrypt the passed JSON Text (except designated passwords)
	 * @param json Original JSON as text
	 * @return Decrypted JSON as text
	 */
	protected final String decryptText(String json) {
		String result = json;
		try {
			// Removes the outer encryption with the parent's password, parses the result, lets
			// VaultFile link and decrypt its entries, and pretty-prints it again. Gson drops
			// fields that VaultFile does not declare, which is how unknown elements disappear.
			VaultFile data = new Gson().fromJson(EncryptDecrypt.decrypt(parent.password, json), VaultFile.class);
			data.link();
			data.decrypt();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			result = gson.toJson(data);
		}
		catch (Exception e) {
			// On any failure the user is told, and the input is returned unchanged.
			JOptionPane.showMessageDialog(this, "Failed to parse file, error: " + e.getMessage(), "Json Parse Failure", JOptionPane.ERROR_MESSAGE);
		}
		
		return result;
	}

	/**
	 * Save file and exit dialog
	 */
	protected void saveAndDispose() {

		// The entered password decides the file format: empty writes the JSON as is, and anything
		// else wraps the whole JSON with EncryptDecrypt.encrypt.
		PasswordDialog encryptPassword = new PasswordDialog("Encrypt Vault Password", "Encrypt and Save", "Save without master password",
				"Passwords in the configration will be encrypted before saving.\n\n"
						+ "If you enter a password the whole file will be encrypted and you\n"
						+ "will need to enter your password when the Vault is started.");
		encryptPassword.toFront();
		encryptPassword.setVisible(true);

		// canWrite is false for a file that does not exist; reload creates the file, so it
		// normally exists here.
		if (vaultFile.canWrite()) {
			try {
				// Entry encryption is done by VaultFile on the parsed text, so the editor never
				// shows the encrypted form that is written.
				VaultFile data = new Gson().fromJson(taText.getText(), VaultFile.class);
				data.link();
				data.encrypt();
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String contents = gson.toJson(data);

				String textToSave;
				if (encryptPassword.getPassword().length() == 0) {
					textToSave = contents;
				}
				else {
					textToSave = EncryptDecrypt.encrypt(encryptPassword.getPassword(), contents);
				}

				BufferedWriter writer = new BufferedWriter(new FileWriter(vaultFile));
				writer.write(textToSave);
				writer.close();
				// Only a written file changes the parent's password (empty when none), which
				// later reloads pass to EncryptDecrypt.decrypt.
				changed = true;
				parent.password = encryptPassword.getPassword();
			}
			catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, String.format("Exception occurred while saving file '%s': %s", vaultFile, e.getMessage()), "Save Failure",
						JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			JOptionPane.showMessageDialog(this, String.format("No permission to write to file '%s'.", vaultFile), "Save Failure", JOptionPane.WARNING_MESSAGE);
		}
		// The dialog closes after the write attempt.
		dispose();
	}

	/**
	 * Check the current text contents and report the result
	 */
	protected void check() {
		// Runs the same parse, link and serialize sequence as setCheckField, so a failure in
		// linking or serializing counts as an error too, but it reports the outcome in a message
		// box.
		try {
			VaultFile data = new Gson().fromJson(taText.getText(), VaultFile.class);
			data.link();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			gson.toJson(data);
			JOptionPane.showMessageDialog(this, "Vault configuration is OK.", "File Check Result", JOptionPane.PLAIN_MESSAGE);
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Error found in file contents: " + e.getMessage(), "File Check Result", JOptionPane.PLAIN_MESSAGE);
		}
	}


	/**
	 * Update the check field with the result of the check
	 */
	private void setCheckField() {
		// Clears the previous error highlight. On the first call the tag is null, and the
		// resulting exception is ignored.
		try {
			taText.getHighlighter().removeHighlight(currentErrorHighlight);
		}
		catch (Exception e) {}

		try {
			VaultFile data = new Gson().fromJson(taText.getText(), VaultFile.class);
			data.link();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			gson.toJson(data);
			isOK = true;
			tfCheckField.setText("OK");
			tfCheckField.setBackground(colorSave);
			tfCheckField.setForeground(Color.BLACK);
			Font font = tfCheckField.getFont();
			tfCheckField.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
		}
		catch (Exception e) {
			// The cause's message is shown; an exception without a cause, as linking the null
			// that an empty text parses to, shows itself. A cause without a message leaves isOK
			// and the check field as they were.
			String errorMessage = null;
			try {
				errorMessage = e.getCause().getMessage();
			}
			catch (Exception x) {
				errorMessage = e.toString();
			}
			if (errorMessage != null) {
				isOK = false;
				tfCheckField.setText(errorMessage);
				tfCheckField.setBackground(new Color(232, 27, 221));
				tfCheckField.setForeground(Color.WHITE);
				Font font = tfCheckField.getFont();
				tfCheckField.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

				// Look for "at line <n>" in the parser message
				String[] elems = errorMessage.split(" ");

				Integer lineno = null;
				// The bound of length minus 2 keeps elems[i + 2] in range; tokens that are not
				// numbers are skipped and the search continues.
				for (int i=0; i < elems.length - 2; i++) {
					if ("at".equals(elems[i]) && "line".equals(elems[i+1])) {
						try {
							lineno = Integer.valueOf(elems[i + 2]);
							break;
						}
						catch(Exception x) {
						}
					}
				}
				if (lineno != null && lineno > 0) {
					lineno--;
					try {
						elems = taText.getText().split("\n");
						int start = 0;
						int end = 0;
						for (int i=0; i < lineno && i < elems.length; i++) {
							start += elems[i].length() + 1;
							try {
								end = start + elems[i+1].length();
							}
							catch(Exception x) {
							}
						}
						// If the line lies past the last one, end is never advanced beyond start,
						// so the highlight runs to the end of the text instead.
						if (start > end) {
							end = taText.getText().length() - 1;
						}
						// An error on the first line leaves start at 0, and no highlight is added
						// for it.
						if (start != 0) {
							currentErrorHighlight = taText.getHighlighter().addHighlight(start, end, cyanPainter);
						}
					}
					catch (BadLocationException b) {
						// Ignore, we did our best
					}
				}
			}
		}
	}
	
	/**
	 * Remove highlights
	 * @param textComp Text to remove highlights from
	 */
	private void removeHighlights(JTextComponent textComp) {
		Highlighter hilite = textComp.getHighlighter();
		Highlighter.Highlight[] hilites = hilite.getHighlights();

		for (int i = 0; i < hilites.length; i++) {
			if (hilites[i].getPainter() instanceof Highlighter.HighlightPainter) {
				hilite.removeHighlight(hilites[i]);
			}
		}
	}

	/**
	 * Show the dialog and return a boolean indicating if the file has been changed
	 * 
	 * @return Was file changed?
	 */
	public boolean doShow() {
		// Blocks because the dialog is modal and returns only after dispose; the result is true
		// only after saveAndDispose ran.
		setVisible(true);
		return changed;
	}

	/**
	 * Show the icon selector dialog
	 */
	public void showIconSelector() {
		// The icon selector gets this dialog as owner and the parent vault.
		IconSelector iconSelector = new IconSelector(this, parent);
		iconSelector.setVisible(true);
	}

	/**
	 * Show the color selector dialog
	 */
	public void showColorChooser() {
		// The chosen colour is copied as decimal "R-G-B", for example 144-237-156; cancelling
		// returns null and copies nothing.
		Color newColor = JColorChooser.showDialog(null, "Choose a color", null);
		if (newColor != null) {
			parent.setClipboard(newColor.getRed() + "-" + newColor.getGreen() + "-" + newColor.getBlue(), false, true);
		}
	}

}
