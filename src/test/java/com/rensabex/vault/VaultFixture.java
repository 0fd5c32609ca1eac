/*
 * Test support: builds a Vault behind the start's expiry check, as the constructor would have set
 * it up, and drives the modal dialogs that the program opens.
 */
package com.rensabex.vault;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rensabex.vault.swing.VaultJIconBar;
import com.rensabex.vault.swing.VaultPopupMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

class VaultFixture {

	static final List<Vault> made = new ArrayList<Vault>();

	/**
	 * A Vault made without its constructor (which stops at the expiry check), with the fields its
	 * constructor and field initialisers set, in the constructor's order: the tray icon made, the
	 * file loaded, the icon added.
	 */
	static Vault vault(File file, boolean debug) throws Exception {
		// sun.reflect.ReflectionFactory (jdk.unsupported) is reached by reflection, as --release 8
		// hides it from the compiler; its constructor runs JWindow's constructor only.
		Class<?> factory = Class.forName("sun.reflect.ReflectionFactory");
		Object rf = factory.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> c = (Constructor<?>) factory.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
				.invoke(rf, Vault.class, JWindow.class.getDeclaredConstructor());
		Vault vault = (Vault) c.newInstance();
		Field debugField = Vault.class.getDeclaredField("DEBUG");
		debugField.setAccessible(true);
		debugField.setBoolean(vault, debug);
		vault.normalIcon = debug ? "/resources/vault3.png" : "/resources/vault4.png";
		vault.lockedIcon = "/resources/vault4_red.png";
		vault.copiedIcon = "/resources/clipboard_paste_image.png";
		vault.popup = new VaultPopupMenu();
		vault.iconbar = new VaultJIconBar();
		vault.toolBarBackgroundColor = Color.LIGHT_GRAY;
		vault.previousClipboardRestoreTime = 0;
		// As the constructor does when main passes null: the fixed default path.
		vault.vaultFile = file == null ? new File("D:/Acmesoft/vault.txt") : file;
		vault.tray = SystemTray.getSystemTray();
		vault.trayIcon = new TrayIcon(vault.loadImage(vault.normalIcon, 16, true), "Vault", vault.popup);
		vault.trayIcon.setImageAutoSize(true);
		made.add(vault);
		call(vault, "loadVaultFile");
		// The constructor's own tray icon listeners, Vault's first two anonymous classes.
		vault.trayIcon.addMouseListener((MouseListener) inner("Vault$1", vault));
		vault.trayIcon.addMouseMotionListener((MouseMotionListener) inner("Vault$2", vault));
		vault.tray.add(vault.trayIcon);
		vault.iconbar.setFloatable(false);
		vault.iconbar.setBackground(vault.toolBarBackgroundColor);
		vault.getContentPane().add(vault.iconbar);
		return vault;
	}

	/** An anonymous class of the constructor, made for this Vault. */
	private static Object inner(String name, Vault vault) throws Exception {
		Constructor<?> c = Class.forName("com.rensabex.vault." + name).getDeclaredConstructors()[0];
		c.setAccessible(true);
		return c.newInstance(vault);
	}

	/** Ends pending clipboard restores and auto-lock threads, and removes the tray icons. */
	static void cleanUp() throws Exception {
		for (Vault vault : made) {
			vault.stopAutoLockThread();
			vault.previousClipboardRestoreTime = 0;
			for (int i = 0; i < 50 && vault.previousClipboardContents != null; i++) Thread.sleep(100);
			vault.tray.remove(vault.trayIcon);
			vault.dispose();
		}
		made.clear();
	}

	static Object call(Object target, String name) throws Exception {
		Method m = target.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}

	static File write(String text) throws Exception {
		File file = File.createTempFile("vault", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	static MenuItem item(Menu menu, String label) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (label.equals(menu.getItem(i).getLabel())) return menu.getItem(i);
		}
		throw new AssertionError("no menu item " + label);
	}

	static List<String> labels(Menu menu) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) result.add(menu.getItem(i).getLabel());
		return result;
	}

	/** Chooses a tray menu item as AWT does, on the event thread, with these ActionEvent modifiers. */
	static void choose(MenuItem item, int modifiers) throws Exception {
		fire(item.getActionListeners(), item, modifiers);
	}

	/** Sends an action event with these modifiers from source to its listeners, on the event thread. */
	static void fire(ActionListener[] listeners, Object source, int modifiers) throws Exception {
		onEventThread(() -> {
			for (ActionListener l : listeners) {
				l.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "", modifiers));
			}
		});
	}

	/**
	 * Runs r on the event thread, where AWT delivers tray events, and waits for it. Vault's
	 * synchronized showUnlockDialog deadlocks with a closing dialog when called from another thread.
	 */
	static void onEventThread(Runnable r) throws Exception {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) return (T) c;
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			return b.getText() != null && b.getText().length() > 0 ? b.getText() : b.getToolTipText();
		}
		return c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}

	static void click(Container root, String text) {
		AbstractButton button = find(root, AbstractButton.class, text);
		assertTrue(button != null, "no button " + text);
		button.doClick();
	}

	/**
	 * Waits on another thread for a showing dialog with this title, then runs action on the event
	 * thread without waiting for it. The future holds the dialog's JOptionPane message, if any.
	 */
	static CompletableFuture<String> when(final String title, final Consumer<Dialog> action) {
		final CompletableFuture<String> result = new CompletableFuture<String>();
		Thread t = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
						final Dialog d = (Dialog) w;
						JOptionPane pane = find(d, JOptionPane.class, null);
						SwingUtilities.invokeLater(() -> action.accept(d));
						result.complete(pane == null ? null : String.valueOf(pane.getMessage()));
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
			}
			result.completeExceptionally(new AssertionError("no dialog " + title));
		});
		t.setDaemon(true);
		t.start();
		return result;
	}

	/** Presses the button with this text in the dialog with this title. */
	static CompletableFuture<String> press(String title, final String button) {
		return when(title, d -> click(d, button));
	}

	static String message(CompletableFuture<String> future) throws Exception {
		return future.get(30, TimeUnit.SECONDS);
	}

	/** Releases a key on c as the keyboard would, for the key listeners that act on release. */
	static void release(Component c, int keyCode, int modifiers) {
		for (KeyListener l : c.getKeyListeners()) {
			l.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
		}
	}

	/** Sends a mouse event with this button to every mouse listener of c, as AWT would. */
	static void mouse(Component c, int id, int button) {
		MouseEvent e = new MouseEvent(c, id, 0, 0, 0, 0, 1, false, button);
		for (MouseListener l : c.getMouseListeners()) {
			if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e);
			else if (id == MouseEvent.MOUSE_CLICKED) l.mouseClicked(e);
			else if (id == MouseEvent.MOUSE_ENTERED) l.mouseEntered(e);
			else if (id == MouseEvent.MOUSE_EXITED) l.mouseExited(e);
		}
	}
}
