/*
 * Drives the vault file editor through the tray menu's "Edit Vault File" item with VaultFixture's
 * helpers. It checks saving with and without a master password, the live check with its line
 * highlight, undo, redo and reload, search, help, in-place decryption and the tools panel. Each
 * test writes a temporary vault file, builds a Vault on it and runs its steps inside the editor on
 * the event thread through edit. Handlers for a dialog are armed with press or when before the
 * click that opens it, since a modal dialog holds that click until it closes. tearDown clears
 * every Vault made after each test.
 */
package com.rensabex.vault;

import static com.rensabex.vault.VaultFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EditPasswordFileTest {

	/**
	 * A relative path, resolved against the working directory, so the tests run from the project
	 * root.
	 */
	static final String SAMPLE = "doc/sample_vault_file.json";

	@AfterEach
	void tearDown() throws Exception {
		// Ends auto-lock threads, waits for pending clipboard restores and removes the tray icons,
		// so no test leaves a live Vault behind.
		cleanUp();
	}

	/**
	 * The body run inside the editor; unlike Consumer it may throw checked exceptions.
	 */
	interface Steps {
		void run(EditPasswordFile editor, JTextArea text) throws Exception;
	}

	/** Opens the editor from the tray's "Edit Vault File" item and runs steps in it on the event thread. */
	private static void edit(Vault v, final Steps steps) throws Exception {
		// The steps run on the event thread, so a failure is kept here and rethrown on the test
		// thread; a one-element array because the lambda can only capture effectively final
		// locals.
		final Throwable[] failure = new Throwable[1];
		CompletableFuture<String> shown = when("Edit Vault File", d -> {
			try {
				steps.run((EditPasswordFile) d, find(d, JTextArea.class, null));
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				// Disposing in finally closes the editor even when a step fails, so the tray
				// action can return.
				d.dispose();
			}
		});
		choose(item(v.popup, "Edit Vault File"), 0);
		// Fails if no editor titled "Edit Vault File" is found within about 20 seconds.
		message(shown);
		// Assertion failures are Errors, so they are rethrown unwrapped and JUnit reports them as
		// failures.
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw (Exception) failure[0];
	}

	private static boolean enabled(EditPasswordFile editor, String button) {
		// A missing button makes find return null and this throw NullPointerException.
		return find(editor, JButton.class, button).isEnabled();
	}

	private static void save(EditPasswordFile editor, final String password, String button) {
		// Both handlers poll by title, so they can be armed in any order; the confirmation is
		// answered "Yes", then the password prompt gets the password and the chosen button.
		press("Save Confirmation", "Yes");
		when("Encrypt Vault Password", d -> {
			find(d, JPasswordField.class, null).setText(password);
			click(d, button);
		});
		click(editor, "Save");
	}

	@Test
	void saveWithThenWithoutMasterPassword() throws Exception {
		File file = write(VaultTest.JSON);
		Vault v = vault(file, false);
		edit(v, (editor, text) -> {
			assertFalse(enabled(editor, "Save"), "nothing changed yet");
			text.setText(text.getText().replace("\"plain\"", "\"changed\""));
			// The editor reacts to key release, so setText alone does not mark the text changed.
			release(text, KeyEvent.VK_D, 0);
			assertTrue(enabled(editor, "Save"));
			CompletableFuture<String> result = press("File Check Result", "OK");
			click(editor, "Check");
			assertEquals("Vault configuration is OK.", message(result));
			save(editor, "pw", "Encrypt and Save");
		});
		String saved = read(file);
		// The whole file is locked with the master password.
		assertTrue(saved.startsWith("LOCKED:"));
		JsonArray values = JsonParser.parseString(EncryptDecrypt.decrypt("pw", saved)).getAsJsonObject()
				.getAsJsonArray("entries").get(0).getAsJsonObject().getAsJsonArray("values");
		String first = values.get(0).getAsJsonObject().get("value").getAsString();
		// The edited plain value was encrypted with the value key on save.
		assertTrue(first.startsWith("ENCRYPTED:"));
		assertEquals("changed", EncryptDecrypt.decrypt(first));
		// The value already stored encrypted is written back byte for byte, as encrypt skips
		// "ENCRYPTED:" text.
		assertEquals(VaultTest.SECRET, values.get(1).getAsJsonObject().get("value").getAsString(), "encrypted values stay as they are");
		assertEquals("pw", v.password);
		assertFalse(v.vaultFileIsLocked, "the vault reloaded with the new password");
		// Modifiers 0 pick the entry's normal value, which now comes from the reloaded, unlocked
		// file.
		choose(item(v.popup, "Mail"), 0);
		assertEquals("changed", clipboard());

		edit(v, (editor, text) -> {
			assertTrue(text.getText().startsWith("{"), "the locked file is shown unlocked");
			text.setText(text.getText().replace("Bank menu", "Savings"));
			release(text, KeyEvent.VK_S, 0);
			// An empty password leaves the file as plain JSON, while the values stay encrypted.
			save(editor, "", "Save without master password");
		});
		saved = read(file);
		assertTrue(saved.startsWith("{") && saved.contains("\"ENCRYPTED:"));
		assertEquals("", v.password);
		assertTrue(labels(v.popup).contains("Savings"));
		// The vault drops its reference to the editor once it closes.
		assertNull(v.editPasswordFileDialog);
	}

	@Test
	void failedSaveKeepsThePasswordAndTheLoadedVault() throws Exception {
		final File file = write(VaultTest.JSON);
		Vault v = vault(file, true);
		edit(v, (editor, text) -> {
			text.setText(text.getText().replace("\"plain\"", "\"changed\""));
			release(text, KeyEvent.VK_D, 0);
			// With the file gone, the save ends in the "Save Failure" message armed next.
			assertTrue(file.delete());
			CompletableFuture<String> failure = press("Save Failure", "OK");
			save(editor, "pw", "Encrypt and Save");
			assertTrue(message(failure).startsWith("No permission to write"));
		});
		// The failed save neither sets the master password nor reloads, so the menu built from the
		// file stays.
		assertNull(v.password);
		assertTrue(labels(v.popup).contains("Mail"), "no reload of the missing file");
	}

	@Test
	void liveCheckHighlightsFaultyLineThenUndoRedoReload() throws Exception {
		String sample = read(new File(SAMPLE));
		File file = write(sample);
		Vault v = vault(file, false);
		edit(v, (editor, text) -> {
			String original = text.getText();
			JTextField check = find(editor, JTextField.class, "OK");
			assertNotNull(check);
			int comma = original.indexOf(", \"description\": \"Mail\"");
			// One document removal is one undoable edit, so a single Ctrl+Z restores the text
			// exactly.
			text.getDocument().remove(comma, 1);
			release(text, KeyEvent.VK_DELETE, 0);
			assertFalse(editor.isOK);
			assertTrue(check.getText().contains("at line 4 "), check.getText());
			assertEquals(original.indexOf("      \"enabled\": true, \"description\": \"Mail\""),
					text.getHighlighter().getHighlights()[0].getStartOffset(), "line 4 is highlighted");
			assertFalse(enabled(editor, "Save"));
			assertTrue(enabled(editor, "Check") && enabled(editor, "Reload"));
			CompletableFuture<String> result = press("File Check Result", "OK");
			click(editor, "Check");
			assertTrue(message(result).startsWith("Error found in file contents: "));

			release(text, KeyEvent.VK_Z, KeyEvent.CTRL_MASK);
			assertEquals(original, text.getText());
			assertEquals("OK", check.getText());
			assertEquals(0, text.getHighlighter().getHighlights().length);
			// Save and Check are enabled only while the text differs from the loaded one.
			assertFalse(enabled(editor, "Save") || enabled(editor, "Check"), "the text is the loaded one again");

			release(text, KeyEvent.VK_Y, KeyEvent.CTRL_MASK);
			assertFalse(editor.isOK);
			press("Reload Confirmation", "Yes");
			click(editor, "Reload");
			assertEquals(original, text.getText());
			assertTrue(editor.isOK);
			// Reload also empties the undo history.
			assertFalse(editor.undoManager.canUndo());
		});
		// Only the editor was disposed; nothing was saved, so the file is unchanged.
		assertEquals(sample, read(file), "Cancel writes nothing");
	}

	@Test
	void searchHelpAndDecrypt() throws Exception {
		Vault v = vault(write(read(new File(SAMPLE))), false);
		edit(v, (editor, text) -> {
			// Lowercased because the search ignores case: the query "Bank" matches "bank" here.
			String original = text.getText().toLowerCase();
			release(text, KeyEvent.VK_F, KeyEvent.CTRL_MASK);
			assertNotNull(editor.searchPanel.getParent());
			JTextField query = find(editor.searchPanel, JTextField.class, null);
			query.setText("ZZZ");
			release(query, KeyEvent.VK_Z, 0);
			assertFalse(enabled(editor, "Search Up"));
			query.setText("Bank");
			release(query, KeyEvent.VK_K, 0);
			assertTrue(enabled(editor, "Search Up") && enabled(editor, "Search Down"));
			int first = original.indexOf("bank"), second = original.indexOf("bank", first + 1);
			text.setCaretPosition(first);
			click(editor, "Search Down");
			assertEquals(second, text.getCaretPosition(), "down skips the match at the caret");
			// Ctrl+P in the query field searches upward, back from the second match to the first.
			release(query, KeyEvent.VK_P, KeyEvent.CTRL_MASK);
			assertEquals(first, text.getCaretPosition());
			click(editor, "Search Up");
			assertEquals(original.lastIndexOf("bank"), text.getCaretPosition(), "up wraps to the last match");
			release(query, KeyEvent.VK_ENTER, 0);
			assertEquals(first, text.getCaretPosition(), "Enter searches down and wraps to the first");
			release(query, KeyEvent.VK_F, KeyEvent.CTRL_MASK);
			assertNull(editor.searchPanel.getParent());

			CompletableFuture<String> help = press("Help", "Close");
			click(editor, "Help");
			assertTrue(message(help).contains("\"entries\""));

			Matcher encrypted = Pattern.compile("ENCRYPTED:[^\"]+").matcher(text.getText());
			assertTrue(encrypted.find());
			// The caret sits inside an entry whose line must survive the decryption's text
			// changes.
			text.setCaretPosition(original.indexOf("\"bank\""));
			press("Decrypt Confirmation", "Yes");
			click(editor, "Decrypt");
			String decrypted = text.getText();
			assertFalse(decrypted.contains("ENCRYPTED:"));
			assertTrue(decrypted.contains(EncryptDecrypt.decrypt(encrypted.group())));
			int caret = text.getCaretPosition();
			assertEquals(lineOf(original, original.indexOf("\"bank\"")), lineOf(decrypted, caret), "the caret keeps its line");
			// Decrypt puts the caret just after a newline, that is at the start of a line.
			assertEquals('\n', decrypted.charAt(caret - 1));
		});
	}

	private static int lineOf(String text, int position) {
		return text.substring(0, position).split("\n", -1).length;
	}

	@Test
	void toolsCopyIconNameAndColour() throws Exception {
		Vault v = vault(write(VaultTest.JSON), false);
		edit(v, (editor, text) -> {
			release(text, KeyEvent.VK_T, KeyEvent.CTRL_MASK);
			assertNotNull(editor.toolsPanel.getParent());
			// The icon buttons have no text, so find matches them by their tooltip, the file name.
			press("Icon Selector", "vault4.png");
			click(editor, "Icon Selector");
			assertEquals("vault4.png", clipboard());

			when("Choose a color", d -> {
				find(d, JColorChooser.class, null).setColor(new Color(1, 22, 255));
				click(d, "OK");
			});
			click(editor, "Color Chooser");
			// The chosen colour is copied as red-green-blue joined with dashes.
			assertEquals("1-22-255", clipboard());
			press("Choose a color", "Cancel");
			click(editor, "Color Chooser");
			assertEquals("1-22-255", clipboard(), "Cancel copies nothing");
			click(editor, "Close Tools");
			assertNull(editor.toolsPanel.getParent());
		});
	}
}
