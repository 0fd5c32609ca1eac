/*
 * Drives the vault tray application through its Swing components and checks what each action
 * leaves behind. Each test writes a vault file, builds a Vault through the fixture, and then works
 * the tray menu items, icon-bar buttons, popup items and mouse events. It checks the clipboard,
 * the rebuilt menus and the file on disk. A dialog is answered by a handler from press, when or
 * unlockWith, which is set up before the action that opens the dialog. Timing tests sleep in real
 * time and poll, and tearDown runs the fixture's cleanUp after every test.
 */
package com.rensabex.vault;

import static com.rensabex.vault.VaultFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VaultTest {

	/**
	 * Encrypted with the one-argument encrypt; the copy tests expect "secret user" on the
	 * clipboard, so stored encrypted values are decrypted when copied.
	 */
	static final String SECRET = EncryptDecrypt.encrypt("secret user");
	/**
	 * The quote replace runs over the whole joined string, SECRET included. The entries cover the
	 * cases the tests use: Mail has three values keyed by modifier and an R-G-B colour; a
	 * separator; Bank has its own icon-bar values and a menu description; Off is disabled; Odd has
	 * an unknown colour name. The settings turn auto popup off, set the icon size to 16 and the
	 * auto-lock timeout to 0.
	 */
	static final String JSON = ("{'entries':["
			+ "{'description':'Mail','iconbar':{'color':'237-121-252','icon':'vault4.png','tooltip':'Mail login'},'menu':{},"
			+ "'values':[{'value':'plain','modifier':'none'},{'value':'" + SECRET + "','modifier':'shift','popuplabel':'User'},"
			+ "{'value':'ctrl','modifier':'CTRL'}]},"
			+ "{'separator':true},"
			+ "{'description':'Bank','iconbar':{'color':'YELLOW','values':[{'value':'bar','modifier':'none'}]},"
			+ "'menu':{'description':'Bank menu','values':[{'value':'alt','modifier':'alt'}]},'values':[{'value':'entry','modifier':'none'}]},"
			+ "{'enabled':false,'description':'Off','menu':{},'values':[{'value':'off','modifier':'none'}]},"
			+ "{'description':'Odd','iconbar':{'color':'no-such'},'values':[{'value':'odd','modifier':'none'}]}"
			+ "],'settings':{'iconBarAutoPopup':false,'iconBarMaxIconSize':16,'autoLockTimeout':0}}").replace('\'', '"');

	@AfterEach
	void tearDown() throws Exception {
		cleanUp();
	}

	/** Runs the real start in a JVM of its own, answering its dialog, since it exits. */
	public static class Start {
		/**
		 * Answers the start-failure dialog by printing its message to standard output and clicking
		 * OK, then runs the real entry point with the given file argument.
		 */
		public static void main(String[] args) {
			when("Vault Start Failure", d -> {
				System.out.println(find(d, JOptionPane.class, null).getMessage());
				click(d, "OK");
			});
			Vault.main(args);
		}
	}

	@Test
	void startShowsExpiryAndExitsBeforeLoading() throws Exception {
		// The name is unique per run and the file is never created here, so its absence at the end
		// shows that start left it alone.
		File file = new File(System.getProperty("java.io.tmpdir"), "vault-start-" + System.nanoTime() + ".json");
		// Uses the same java binary and class path as the test JVM, and merges stderr into stdout
		// so the printed message and any stack trace are read together.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Start.class.getName(), file.getPath()).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(readAll(p), StandardCharsets.UTF_8);
		assertTrue(out.contains("This version of The Vault has expired."), out);
		// Exit code 0 means start stopped on purpose after the expiry dialog was answered.
		assertEquals(0, p.exitValue());
		assertFalse(file.exists(), "the vault file is not read or created");
	}

	private static byte[] readAll(Process p) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads after the process has ended, so the loop stops at end of stream.
		for (int n; (n = p.getInputStream().read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	@Test
	void loadBuildsTrayMenuAndIconBar() throws Exception {
		Vault v = vault(write(JSON), false);
		// Off is missing because it is disabled, and Odd is missing because it has no menu. The
		// "-" after Mail comes from the separator entry, and Bank appears under its menu
		// description rather than its entry description.
		assertEquals(Arrays.asList("Exit Vault", "About", "-", "Reload Vault File", "Edit Vault File", "Mail", "-", "Bank menu"), labels(v.popup));
		Component[] parts = v.iconbar.getComponents();
		// Four parts: Mail, the separator, Bank and Odd. Off has no iconbar and is also disabled.
		assertEquals(4, parts.length);
		assertTrue(parts[1] instanceof JSeparator);
		JButton mail = (JButton) parts[0], bank = (JButton) parts[2], odd = (JButton) parts[3];
		assertEquals("Mail", mail.getText());
		assertEquals("Mail login", mail.getToolTipText());
		// "237-121-252" is read as red-green-blue components.
		assertEquals(new Color(237, 121, 252), mail.getBackground());
		assertEquals(Color.YELLOW, bank.getBackground());
		// An unknown colour name falls back to light gray instead of failing the load.
		assertEquals(Color.LIGHT_GRAY, odd.getBackground());
		// The icon file is scaled down to the configured size of 16.
		assertEquals(16, mail.getIcon().getIconWidth(), "icons are scaled to iconBarMaxIconSize");
		assertNull(bank.getIcon());
	}

	@Test
	void loadErrorsAreReported() throws Exception {
		// Appending a suffix to a freshly written file gives a path that does not exist;
		// deleteOnExit is needed because the vault creates the file.
		File missing = new File(write("").getPath() + ".missing");
		missing.deleteOnExit();
		CompletableFuture<String> warning = press("Vault Initialisation Error", "OK");
		vault(missing, false);
		assertTrue(message(warning).contains("not found, not readable or empty"));
		assertTrue(missing.exists(), "the missing file is created");

		CompletableFuture<String> error = press("Vault File Processing Error", "OK");
		warning = press("Vault Initialisation Error", "OK");
		// A truncated JSON text raises both dialogs and leaves the contents null.
		Vault v = vault(write("{\"entries\": [ {"), false);
		assertTrue(message(error).startsWith("Exception occurred trying to read"));
		message(warning);
		assertNull(v.vaultFileContents);

		error = press("Vault File Processing Error", "OK");
		warning = press("Vault Initialisation Error", "OK");
		// A file whose only entry is disabled is rejected as a whole.
		vault(write("{\"entries\":[{\"enabled\":false,\"description\":\"a\",\"menu\":{}}]}"), false);
		assertTrue(message(error).endsWith("All entries in the vault file are disabled"));
		message(warning);
	}

	@Test
	void copyByModifierWithFallbacksThenRestore() throws Exception {
		Vault v = vault(write(JSON), false);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null);
		// With CTRL and SHIFT both held, the CTRL value wins.
		choose(item(v.popup, "Mail"), ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK);
		assertEquals("ctrl", clipboard());
		choose(item(v.popup, "Mail"), ActionEvent.SHIFT_MASK);
		assertEquals("secret user", clipboard(), "encrypted values are decrypted");
		choose(item(v.popup, "Mail"), ActionEvent.ALT_MASK);
		assertEquals("plain", clipboard(), "no alt value falls back to none");
		// The menu has only an alt value, so a plain choice falls back to the entry's own none
		// value.
		choose(item(v.popup, "Bank menu"), 0);
		assertEquals("entry", clipboard(), "the menu takes the entry's none value");
		JButton bank = (JButton) v.iconbar.getComponent(2);
		// The icon-bar values have no ctrl value, so CTRL falls back to their none value, "bar".
		fire(bank.getActionListeners(), bank, ActionEvent.CTRL_MASK);
		assertEquals("bar", clipboard());
		// Only the text from before the first copy is kept, not the values copied in between.
		assertEquals("before", v.previousClipboardContents, "the text before the first copy is kept");

		Thread.sleep(1500);
		assertEquals("bar", clipboard());
		// After 1.5 s the restore countdown is still between 1 and 9 and the clipboard is
		// unchanged.
		assertTrue(v.previousClipboardRestoreTime < 10 && v.previousClipboardRestoreTime > 0);
		// Forcing the countdown to 0 starts the restore early; the test then polls for up to 3 s
		// until the saved contents are cleared.
		v.previousClipboardRestoreTime = 0;
		for (int i = 0; i < 30 && v.previousClipboardContents != null; i++) Thread.sleep(100);
		assertEquals("before", clipboard());
	}

	@Test
	void popupLabelCopiesDecryptedValue() throws Exception {
		Vault v = vault(write(JSON), false);
		JButton mail = (JButton) v.iconbar.getComponent(0);
		JMenuItem user = (JMenuItem) mail.getComponentPopupMenu().getComponent(0);
		assertEquals("User", user.getText());
		// Only the shift value carries a popuplabel, so the popup holds exactly one item.
		assertEquals(1, mail.getComponentPopupMenu().getComponentCount());
		v.showIconBar();
		mouse(user, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		assertEquals("secret user", clipboard());
		// Picking a popup item also hides the bar.
		assertFalse(v.isVisible());
	}

	private static void trayClick(Vault v) throws Exception {
		// Calls the tray icon's first mouse listener directly on the event thread with a single
		// left click.
		onEventThread(() -> v.trayIcon.getMouseListeners()[0]
				.mouseClicked(new MouseEvent(v, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)));
	}

	private static CompletableFuture<String> unlockWith(final String password) {
		return when("Unlock Vault", d -> {
			find(d, JPasswordField.class, null).setText(password);
			click(d, "Unlock");
		});
	}

	@Test
	void lockUnlockAndLockItem() throws Exception {
		File file = write(EncryptDecrypt.encrypt("pw", JSON));
		Vault v = vault(file, false);
		assertTrue(v.vaultFileIsLocked);
		// While locked, only the fixed items plus Unlock are shown and the icon bar is empty.
		assertEquals(Arrays.asList("Exit Vault", "About", "-", "Reload Vault File", "Edit Vault File", "Unlock Vault File"), labels(v.popup));
		assertEquals(0, v.iconbar.getComponentCount());

		// The wrong password is tried first, so a Password Error dialog appears and the vault
		// stays locked.
		unlockWith("wrong");
		CompletableFuture<String> error = press("Password Error", "OK");
		choose(item(v.popup, "Unlock Vault File"), 0);
		assertEquals("Incorrect password entered.", message(error));
		assertTrue(v.vaultFileIsLocked);

		unlockWith("pw");
		// The click asks for the password, answered with "pw", unlocks, and then shows the bar.
		trayClick(v);
		assertFalse(v.vaultFileIsLocked);
		assertTrue(labels(v.popup).containsAll(Arrays.asList("Lock Vault File", "Mail", "Bank menu")));
		assertTrue(v.isVisible(), "the click goes on to show the bar");

		choose(item(v.popup, "Lock Vault File"), 0);
		assertTrue(v.vaultFileIsLocked);
		// Locking also drops the stored password.
		assertNull(v.password);
		assertTrue(labels(v.popup).contains("Unlock Vault File"));
	}

	@Test
	void startWithoutArgumentUsesDefaultFileAndClicksShowTheBar() throws Exception {
		File file = new File("D:/Acmesoft/vault.txt");
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), JSON.getBytes(StandardCharsets.UTF_8));
			// With no file argument the vault uses its fixed default path, which is written just
			// above. The cleanup then removes the file and its two parent folders; a folder is
			// deleted only if empty.
			Vault v = vault(null, false);
			assertEquals(file, v.vaultFile);
			trayClick(v);
			assertTrue(v.isVisible());
		} finally {
			file.delete();
			file.getParentFile().delete();
			file.getParentFile().getParentFile().delete();
		}
	}

	@Test
	void autoLockAfterTimeoutOfAtLeastFiveSeconds() throws Exception {
		// A timeout of 1 is configured, yet the asserts expect the lock between 3.5 s and 7.5 s,
		// which fits a floor of five seconds.
		Vault v = vault(write(EncryptDecrypt.encrypt("pw", JSON.replace("\"autoLockTimeout\":0", "\"autoLockTimeout\":1"))), false);
		v.unlock("pw");
		assertFalse(v.vaultFileIsLocked);
		Thread.sleep(3500);
		assertFalse(v.vaultFileIsLocked);
		for (int i = 0; i < 40 && !v.vaultFileIsLocked; i++) Thread.sleep(100);
		assertTrue(v.vaultFileIsLocked);
		assertNull(v.password);
	}

	@Test
	void iconBarShowHideToggleAutoHideAndAutoPopup() throws Exception {
		Vault v = vault(write(JSON), false);
		trayClick(v);
		assertTrue(v.isVisible());
		// The shown bar must lie wholly inside the usable screen area.
		assertTrue(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().contains(v.getBounds()));
		Thread.sleep(1500);
		assertTrue(v.isVisible(), "a clicked-open bar stays");
		trayClick(v);
		assertFalse(v.isVisible());

		// Auto popup is switched on directly in the loaded settings, without saving, so a tray
		// mouse move opens the bar.
		v.vaultFileContents.settings.iconBarAutoPopup = true;
		v.trayIcon.getMouseMotionListeners()[0].mouseMoved(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false));
		assertTrue(v.isVisible());
		JButton mail = (JButton) v.iconbar.getComponent(0);
		mouse(mail, MouseEvent.MOUSE_ENTERED, MouseEvent.NOBUTTON);
		// Hovering swaps a button's text for its tooltip, and leaving restores it.
		assertEquals("Mail login", mail.getText());
		Thread.sleep(1500);
		assertTrue(v.isVisible(), "the pointer on a button keeps the bar");
		mouse(mail, MouseEvent.MOUSE_EXITED, MouseEvent.NOBUTTON);
		assertEquals("Mail", mail.getText());
		for (int i = 0; i < 30 && v.isVisible(); i++) Thread.sleep(100);
		assertFalse(v.isVisible(), "hidden a second after the pointer left");
	}

	@Test
	void aboutCopiesPathStartupFolderAndExample() throws Exception {
		File file = write(JSON);
		Vault v = vault(file, false);
		// Each press picks the About button to click for the next choice of the About item.
		press("About", "Copy Vault File Path");
		choose(item(v.popup, "About"), 0);
		assertEquals(file.toString(), clipboard());
		press("About", "Copy Vault Auto-Start Directory");
		choose(item(v.popup, "About"), 0);
		assertTrue(clipboard().endsWith("\\Microsoft\\Windows\\Start Menu\\Programs\\Startup"));
		press("About", "Copy Example");
		choose(item(v.popup, "About"), 0);
		// The copied example must itself load as a vault, with entries entry1 and entry2 and three
		// icon-bar parts.
		Vault example = vault(write(clipboard()), false);
		assertTrue(labels(example.popup).containsAll(Arrays.asList("entry1", "entry2")));
		assertEquals(3, example.iconbar.getComponentCount());
		press("About", "Close");
		choose(item(v.popup, "About"), 0);
		// Close leaves the clipboard holding the example from the step before.
		assertTrue(clipboard().contains("\"entries\""), "Close copies nothing");
	}

	private static CompletableFuture<String> editSettings(final String then) {
		return when("Vault Settings", d -> {
			// Toggles the auto-popup checkbox, sets the size to 24 and sends a key release on the
			// field as typing would, then clicks the given button.
			find(d, JCheckBox.class, null).doClick();
			JNumberTextField size = find(d, JNumberTextField.class, null);
			size.setText("24");
			release(size, java.awt.event.KeyEvent.VK_4, 0);
			click(d, then);
		});
	}

	@Test
	void settingsSaveWritesFileAndReloads() throws Exception {
		File file = write(EncryptDecrypt.encrypt("pw", JSON));
		Vault v = vault(file, true);
		v.unlock("pw");
		editSettings("Save");
		press("Save Confirmation", "Yes");
		choose(item(v.popup, "Settings"), 0);
		String text = read(file);
		// Saving an encrypted file writes it back encrypted, with the "LOCKED:" prefix.
		assertTrue(text.startsWith("LOCKED:"), "a locked file stays locked");
		JsonObject saved = JsonParser.parseString(EncryptDecrypt.decrypt("pw", text)).getAsJsonObject();
		assertEquals(24, saved.getAsJsonObject("settings").get("iconBarMaxIconSize").getAsInt());
		assertTrue(saved.getAsJsonObject("settings").get("iconBarAutoPopup").getAsBoolean());
		// Only the settings change; the entries are written back equal to the input.
		assertEquals(JsonParser.parseString(JSON).getAsJsonObject().get("entries"), saved.get("entries"));
		assertEquals(24, v.vaultFileContents.settings.iconBarMaxIconSize, "the vault reloaded");
		assertTrue(v.vaultFileContents.settings.iconBarAutoPopup);
	}

	@Test
	void settingsResetAndCancelWriteNothing() throws Exception {
		File file = write(JSON);
		Vault v = vault(file, true);
		// An array holds the results because the dialog lambda cannot assign local variables.
		final boolean[] afterReset = new boolean[2];
		when("Vault Settings", d -> {
			JCheckBox autoPopup = find(d, JCheckBox.class, null);
			autoPopup.doClick();
			click(d, "Reset");
			afterReset[0] = autoPopup.isSelected();
			afterReset[1] = find(d, JButton.class, "Save").isEnabled();
			autoPopup.doClick();
			click(d, "Cancel");
		});
		press("Reset Confirmation", "Yes");
		choose(item(v.popup, "Settings"), 0);
		// Reset brings the checkbox back to the file's false and disables Save, so the later
		// toggle and Cancel must write nothing.
		assertFalse(afterReset[0]);
		assertFalse(afterReset[1]);
		assertEquals(JSON, read(file));
		assertFalse(v.vaultFileContents.settings.iconBarAutoPopup);
	}

	@Test
	void debugEditItemOpensEditor() throws Exception {
		File file = write(JSON);
		Vault v = vault(file, true);
		JButton mail = (JButton) v.iconbar.getComponent(0);
		Component[] menu = mail.getComponentPopupMenu().getComponents();
		// The Edit item is the last one in the Mail popup in this mode.
		JMenuItem edit = (JMenuItem) menu[menu.length - 1];
		assertEquals("Edit", edit.getText());
		v.showIconBar();
		final boolean[] showing = new boolean[1];
		CompletableFuture<String> editor = when("Edit Vault File", d -> {
			// Records, while the editor is open, that its dialog field is set and the bar is
			// hidden.
			showing[0] = v.editPasswordFileDialog != null && !v.isVisible();
			click(d, "Cancel");
		});
		mouse(edit, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1);
		message(editor);
		assertTrue(showing[0]);
		// Cancel clears the dialog field and leaves the file byte for byte the same.
		assertNull(v.editPasswordFileDialog);
		assertEquals(JSON, read(file));
	}
}
