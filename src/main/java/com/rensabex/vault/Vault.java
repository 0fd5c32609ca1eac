/*
 * Runs a system-tray helper that copies stored values to the clipboard. A JSON vault file is read,
 * decrypted when it begins with "LOCKED:" and a password is held, and parsed with Gson. Each
 * enabled entry then becomes an item in the tray icon's AWT popup menu and a button in a
 * borderless toolbar window. Choosing an entry copies one of its values, picked by the held
 * modifier key, and a background thread later restores the earlier clipboard text. Other threads
 * hide the toolbar after a second without the pointer on it, and drop the password and reload
 * after the auto-lock timeout. The fields password, vaultFileIsLocked and vaultFileContents are
 * shared between AWT listeners and these threads.
 */
package com.rensabex.vault;

import com.google.gson.Gson;
import com.rensabex.vault.swing.VaultJIconBar;
import com.rensabex.vault.swing.VaultJPopupMenu;
import com.rensabex.vault.swing.VaultPopupMenu;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The window itself is the toolbar that pops up near the tray icon; all setup happens in the
 * constructor, and main only builds one instance.
 */
public class Vault extends JWindow {

	public static String VERSION = "v2.6.6";

	TrayIcon trayIcon;
	SystemTray tray;
	VaultFileSettingsEditor settingsDialog = null;
	EditPasswordFile editPasswordFileDialog = null;
	File vaultFile = null;
	VaultFile vaultFileContents = null;
	/**
	 * True while the file text starts with "LOCKED:" and no correct password is held; it gates
	 * tray clicks, hover auto-popup and file editing.
	 */
	boolean vaultFileIsLocked = false;
	/**
	 * Non-null while a clipboard restore thread is pending; setClipboard starts a new thread only
	 * when this is null, so a second copy during a countdown keeps the text saved before the first
	 * copy.
	 */
	String previousClipboardContents = null;
	/**
	 * Seconds left before the clipboard is restored; decremented by the restore thread and reset
	 * to 10 by setClipboard on the caller's thread, hence volatile.
	 */
	volatile Integer previousClipboardRestoreTime = 0;
	String normalIcon = "/resources/vault4.png";
	String lockedIcon = "/resources/vault4_red.png";
	String copiedIcon = "/resources/clipboard_paste_image.png";
	VaultPopupMenu popup = new VaultPopupMenu();
	VaultJIconBar iconbar = new VaultJIconBar();
	Color  toolBarBackgroundColor = Color.LIGHT_GRAY;
	/**
	 * Pending one-second hide timer for the toolbar; interrupting it cancels the hide.
	 */
	Thread autoHideThread = null;
	long   hidingIconBarStartTime;
	Thread autoLockThread = null;
	/**
	 * Set when a button's right-click menu opens; while non-null, startAutoCloseThread refuses to
	 * start the hide timer.
	 */
	VaultJPopupMenu showingPopupMenu = null;
	long showingPopupMenuStartTime;
	PasswordDialog unlockDialog = null;
	/**
	 * Password entered in the unlock dialog, used by loadVaultFile to decrypt; null means none is
	 * held, and the Lock item, the auto-lock thread and showUnlockDialog all reset it to null.
	 */
	String password = null;
	private boolean DEBUG = false;

	/**
	 * Order matters: the vault file is chosen, the look and feel set and the run-time check done
	 * before any tray work, and loadVaultFile runs once the tray icon is made, as a locked file
	 * sets its image; what it adds to popup shows in the tray menu, and iconbar is filled before
	 * it is handed to the content pane.
	 */
	Vault(File vaultFile) {

		// The DEBUG system property swaps the normal icon, turns on console output and adds the
		// Settings menu item and the Edit item in each button menu.
		if( System.getProperty("DEBUG") != null ) {
			normalIcon = "/resources/vault3.png";
			DEBUG = true;
		}

		// main passes null when there is no argument and no usable APPDATA directory, so a fixed
		// default path is used.
		if( vaultFile == null ) this.vaultFile = new File("D:/Acmesoft/vault.txt" );
		else                    this.vaultFile = vaultFile;

		// Any failure to set the platform look and feel is ignored and the default look stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		// Parses a fixed English-locale date; once the current time is after it, an error is shown
		// and the process exits. A parse failure only prints the stack trace and startup
		// continues.
		try {
			String expiryText = "February 1 2026";
			DateFormat format = new SimpleDateFormat("MMMM d yyyy", Locale.ENGLISH);
			Date expiryDate = format.parse(expiryText);
			Date currentDate = new Date();

			if (currentDate.after(expiryDate)) {
				JOptionPane.showMessageDialog(null, "This version of The Vault has expired.\n\nVisit www.acmesoft.example on how to upgrade.", "Vault Start Failure", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Without tray support there is nowhere to show the vault, so the process exits.
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();
			Image image = loadImage(normalIcon, 16, true);
			setIconImage(image);

			// popup becomes the tray icon's native right-click menu, so later changes made by
			// loadVaultFile show up there.
			trayIcon = new TrayIcon(image, "Vault", popup );
			trayIcon.setImageAutoSize(true);
			loadVaultFile();
			trayIcon.setToolTip( "Vault " + VERSION + "\n" + "(c)2017 Acmesoft Ltd" );
			// Left click: a locked vault first asks for the password and stops if it stays locked;
			// with iconBarAutoPopup the click always shows the bar, otherwise it toggles it.
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if( e.getButton() == MouseEvent.BUTTON1 ) {

						// unlocking overrides the auto show option
						if( Vault.this.vaultFile != null && vaultFileIsLocked == true ) {
							showUnlockDialog();
							if( vaultFileIsLocked == true ) return;
						}

						if( Vault.this.vaultFile != null ) {
							if( vaultFileContents != null && vaultFileContents.settings.iconBarAutoPopup ) {
								showIconBar();
								// showIconBar started a hide timer; stopping it keeps a
								// clicked-open bar visible until the pointer leaves a button,
								// whose mouseExited restarts the timer.
								stopAutoCloseThread();
							}
							else {
								toggleIconBar();
								stopAutoCloseThread();
							}
						}
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					debug("trayIcon mouseExited");
				}
			});

			trayIcon.addMouseMotionListener(new MouseMotionListener() {

				@Override
				public void mouseDragged(MouseEvent event) {
					debug("Tray icon: Mouse dragged");
				}

				@Override
				public void mouseMoved(MouseEvent event) {
					debug("Tray icon: Mouse moved");
					// Hovering only pops the bar up when unlocked and the auto-popup setting is
					// on; restarting the timer on every move hides the bar one second after the
					// last move unless the pointer reaches a button.
					if( vaultFileIsLocked == false && Vault.this.vaultFile != null
							&& vaultFileContents != null && vaultFileContents.settings.iconBarAutoPopup ) {
						showIconBar();
						resetAutoCloseThread();
					}
				}
			});

			try {
				// Failing to add the icon leaves no way to use the program, so it exits.
				tray.add(trayIcon);
			} catch (AWTException e1) {
				JOptionPane.showMessageDialog(null, "Failed to add tray icon.", "Vault Start Failure", JOptionPane.ERROR_MESSAGE);
				System.exit( 0 );
			}
		} else {
			JOptionPane.showMessageDialog(null, "System tray not supported on this computer.", "Vault Start Failure", JOptionPane.ERROR_MESSAGE);
			System.exit( 0 );
		}

		iconbar.setFloatable(false);
		iconbar.setBackground( toolBarBackgroundColor );
		getContentPane().add(iconbar);

		setLocationRelativeTo(null);
		// The window starts hidden; hideIconBar also cancels any hide timer left from setup.
		hideIconBar();
	}

	protected void debug( String message ) {
		if( DEBUG ) System.out.println( message );
	}

	protected void toggleIconBar() {
		if( isVisible() ) {
			hideIconBar();
		}
		else {
			showIconBar();
		}
	}

	/**
	 * Stops the timer first so a pending hide cannot fire after a later show; always-on-top is set
	 * and cleared so the window is left not on top when hidden.
	 */
	protected void hideIconBar() {

		debug("hideIconBar()");

		stopAutoCloseThread();
		setAlwaysOnTop(true);
		setAlwaysOnTop(false);
		setVisible(false);
	}

	/**
	 * While the file editor is open the bar is not shown; the editor is brought forward instead,
	 * which is what editPasswordFileDialog being non-null signals.
	 */
	protected void showIconBar() {
		debug("showIconBar()");

		if( this.editPasswordFileDialog != null ) {
			hideIconBar();
			editPasswordFileDialog.toFront();
			return;
		}

		resetAutoCloseThread();

		// pack sizes the window to the buttons currently in iconbar, which change on each reload.
		pack();

		if( !isVisible() ) {
			// only set location when it isn't already visible
			setLocationNearIcon(this);
		}

		// Always-on-top is switched on just long enough to raise and focus the window, then off
		// again so other windows can cover it.
		toFront();
		super.setVisible(true);
		super.setAlwaysOnTop(true);
		super.toFront();
		super.requestFocus();
		super.setAlwaysOnTop(false);
	}

	/**
	 * Rebuilds popup and iconbar from scratch on every call: fixed items first, then, if the file
	 * reads, parses and has enabled entries, one item or button per entry. Any exception inside is
	 * shown in an error dialog, leaving only the items added before the failure.
	 */
	private void loadVaultFile(){

		hideIconBar();

		popup.removeAll();
		iconbar.removeAll();
		
		MenuItem item = new MenuItem("Exit Vault");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		popup.add(item);

		item = new MenuItem("About");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Vault.this.about( "About", null );
			}
		});
		popup.add(item);

		if( DEBUG ) {
			item = new MenuItem("Settings");
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Vault.this.settings();
				}
			});
			popup.add(item);
		}

		popup.addSeparator();

		item = new MenuItem("Reload Vault File");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Vault.this.loadVaultFile();
			}
		});
		popup.add(item);

		item = new MenuItem("Edit Vault File");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Vault.this.editVaultFile();
			}
		});
		popup.add(item);

		// load and populate popup menu and the iconbar
		if (vaultFile.canRead()) {

			try {
				// The whole file is read as UTF-8; the lock state is reset and worked out afresh
				// from its first characters.
				String json = new String(Files.readAllBytes(vaultFile.toPath()), StandardCharsets.UTF_8);
				vaultFileIsLocked = false;
				// A result that still starts with "LOCKED:" after decryption is treated as a wrong
				// password, and the vault stays locked.
				if( json.startsWith("LOCKED:") ) {
					vaultFileIsLocked = true;
					if( password != null ) {
						json = EncryptDecrypt.decrypt( password, json );
						if( json.startsWith( "LOCKED:" ) == false ) {
							vaultFileIsLocked = false;
							trayIcon.setImage(loadImage(normalIcon, 16, true));
						}
						else {
							JOptionPane.showMessageDialog(null, "Incorrect password entered.", "Password Error", JOptionPane.ERROR_MESSAGE);
						}
					}
					// Still locked: red icon, an Unlock item after the fixed ones, and an early
					// return, so no entries are added and the auto-lock thread is not started.
					if( vaultFileIsLocked == true ) {
						trayIcon.setImage(loadImage(lockedIcon, 16, true));
						
						item = new MenuItem("Unlock Vault File");
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								Vault.this.showUnlockDialog();
							}
						});
						popup.add(item);
						return;
					}
					else {
						// Lock clears the password and reloads, which lands in the locked branch
						// above.
						item = new MenuItem("Lock Vault File");
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								password = null;
								Vault.this.loadVaultFile();
							}
						});
						popup.add(item);
						
						popup.addSeparator();
					}
				}

				// A parse failure nulls the contents and rethrows so the outer catch reports it.
				try {
					vaultFileContents = new Gson().fromJson(json, VaultFile.class);
				} catch (Exception e) {
					vaultFileContents = null;
					throw e;
				}
	
				if (vaultFileContents == null || vaultFileContents.isEmpty()) {
					throw new Exception("Vault file empty");
				}
	
				// link() runs before any entry, menu or iconbar part is read below.
				vaultFileContents.link();
				
				// Started only after a successful parse; startAutoLockThread itself returns early
				// when the timeout is zero or less or no password is held.
				startAutoLockThread();
				
				// When every entry is disabled the exception reaches the error dialog, after the
				// auto-lock thread has already been started.
				if( vaultFileContents.isAllDisabled() ) {
					throw new Exception( "All entries in the vault file are disabled" );
				}
	
				for (VaultFileEntry vaultFileEntry : vaultFileContents.entries) {
	
					if( vaultFileEntry.enabled == false ) continue;
	
					// An entry with neither a menu nor an iconbar part but the separator flag puts
					// a separator in both places.
					if( (vaultFileEntry.menu == null && vaultFileEntry.iconbar == null) && vaultFileEntry.getSeparator() == true ) {
						popup.addSeparator();
						iconbar.addSeparator();
					}
					else {
	
						final VaultFileEntryMenu menuEntry = vaultFileEntry.menu;
						if( menuEntry != null && menuEntry.isOK() && menuEntry.enabled ) {
	
							if( menuEntry.getSeparator() == true ) popup.addSeparator();
	
							item = new MenuItem(menuEntry.getDescription());
							ActionListener al = new ActionListener() {
	
								@Override
								public void actionPerformed(ActionEvent e) {
	
									// Modifiers are tested as both the extended and the older mask
									// bits; ctrl wins over shift, which wins over alt, so
									// ctrl+shift copies the ctrl value and no modifier copies the
									// normal value.
									int mod = e.getModifiers();
									boolean shiftPressed = ((mod & InputEvent.SHIFT_DOWN_MASK) != 0) || ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
									boolean ctrlPressed  = ((mod & InputEvent.CTRL_DOWN_MASK) != 0) || ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0);
									boolean altPressed   = ((mod & 0x109) != 0) || ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
	
									if( ctrlPressed ) {
										// restore is true, so the earlier clipboard text comes
										// back after the countdown; whether a balloon appears
										// follows the showCopyPopupMessage setting.
										Vault.this.setClipboard( menuEntry.getCtrlValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
									}
									else if( shiftPressed ) {
										Vault.this.setClipboard(menuEntry.getShiftValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
									}
									else if( altPressed ) {
										Vault.this.setClipboard(menuEntry.getAltValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
									}
									else {
										Vault.this.setClipboard(menuEntry.getNormalValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
									}
									Vault.this.hideIconBar();
								}
							};
							item.addActionListener(al);
							this.popup.add(item);
						}
	
						final VaultFileEntryIconBar iconBarEntry = vaultFileEntry.iconbar;
						if( iconBarEntry != null && iconBarEntry.isOK() ) {
	
							if( iconBarEntry.getSeparator() == true ) iconbar.addSeparator();
	
							final String buttonText = iconBarEntry.getDescription();
	
							// An entry without a usable icon or colour keeps no image and the
							// toolbar background colour.
							Image iconImage = null;
							Color color = toolBarBackgroundColor;
	
							if( iconBarEntry.icon != null ) {
								try {
									// The icon is a classpath resource under /resources/; a null
									// scale makes loadImage use the iconBarMaxIconSize setting.
									// Any failure, including a missing resource, leaves the button
									// without an image.
									iconImage = loadImage("/resources/" + iconBarEntry.icon, null, true);
								} catch (Exception e) {
									iconImage = null;
								}
							}
	
							if( iconBarEntry.color != null ) {
								try {
									// color string is three numbers separated by dashes or a color name
									String colorElems[] = iconBarEntry.color.split("-");
									// "237-121-252" splits into three parts and becomes new
									// Color(237, 121, 252); "YELLOW" is one part and is looked up
									// as the static Color field of that upper-cased name. A bad
									// number, a value outside 0–255 or an unknown name falls back
									// to the toolbar background.
									if( colorElems.length == 3 ) {
										color = new Color(Integer.valueOf(colorElems[0]), Integer.valueOf(colorElems[1]),
													Integer.valueOf(colorElems[2]));
									}
									else {
										color = (Color) Color.class.getField(iconBarEntry.color.toUpperCase()).get(null);
									}
								} catch (Exception e) {
									color = toolBarBackgroundColor;
								}
							}
	
							// An entry with an empty description and no loadable icon gets no
							// button at all.
							if( buttonText.length() > 0 || iconImage != null ) {
								final JButton button = new JButton();
								
								button.setBackground( color );
								button.setVerticalTextPosition(SwingConstants.BOTTOM);
								button.setHorizontalTextPosition(SwingConstants.CENTER);
								button.setBorderPainted(false);
								button.setFocusPainted(false);
	
								button.addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
	
										int mod = e.getModifiers();
										boolean shiftPressed = ((mod & InputEvent.SHIFT_DOWN_MASK) != 0) || ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
										boolean ctrlPressed = ((mod & InputEvent.CTRL_DOWN_MASK) != 0) || ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0);
										boolean altPressed   = ((mod & 0x109) != 0) || ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
										
										if (ctrlPressed) {
											Vault.this.setClipboard(iconBarEntry.getCtrlValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
										} else if (shiftPressed) {
											Vault.this.setClipboard(iconBarEntry.getShiftValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
										} else if( altPressed ) {
											Vault.this.setClipboard(iconBarEntry.getAltValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
										} else {
											Vault.this.setClipboard(iconBarEntry.getNormalValue(), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
										}
										Vault.this.hideIconBar();
									}
								});
								if (buttonText.length() > 0) button.setText(buttonText);
								if (iconImage != null) {
									button.setIcon(new ImageIcon(iconImage));
								}
								if (iconBarEntry.tooltip != null) button.setToolTipText(iconBarEntry.tooltip);
								iconbar.add(button);
	
								// Each button gets its own right-click menu listing the values
								// that have a popup label; these are decrypted with the
								// one-argument decrypt, not the vault password, when chosen.
								final VaultJPopupMenu iconPopup = new VaultJPopupMenu("Menu");
								List<VaultFileEntryValue> values = iconBarEntry.getAllValuesWithPopupLabel();
								button.setComponentPopupMenu(iconPopup);

								if( values != null && values.size() > 0 ) {
									for( final VaultFileEntryValue value : values ) {
										JMenuItem popupMenuItem = iconPopup.add( value.popuplabel );
										popupMenuItem.addMouseListener(new MouseAdapter() {
											@Override
											public void mousePressed(MouseEvent e) {
												if( e.getButton() == MouseEvent.BUTTON1 ) {
													Vault.this.setClipboard( EncryptDecrypt.decrypt(value.value), true, Vault.this.vaultFileContents.settings.showCopyPopupMessage );
													Vault.this.hideIconBar();
												}
											}
										});
									}
								}
								
								if( DEBUG ) {
									iconPopup.addSeparator();
									JMenuItem popupMenuItem = iconPopup.add( "Edit" );
									popupMenuItem.addMouseListener(new MouseAdapter() {
										@Override
										public void mousePressed(MouseEvent e) {
											if( e.getButton() == MouseEvent.BUTTON1 ) {
												Vault.this.hideIconBar();
												Vault.this.editVaultFile();
											}
										}
									});
								}

								// Captured so mouseExited can put back the configured colour after
								// the hover highlight.
								final Color btColor = color;

								button.addMouseListener(new MouseListener() {
									@Override
									public void mouseClicked(MouseEvent event) {
									}
									@Override
									public void mouseEntered(MouseEvent event) {
										debug("button mouseEntered");
										// Highlight compares by reference with Color.LIGHT_GRAY: a
										// button on the default light-gray background turns dark
										// gray, any other colour turns light gray. While hovered,
										// a tooltip, if set, replaces the button text, and
										// mouseExited restores the description.
										button.setBackground(button.getBackground() == Color.LIGHT_GRAY ? Color.DARK_GRAY : Color.LIGHT_GRAY);
										if (iconBarEntry.tooltip != null)
											button.setText(iconBarEntry.tooltip);
										// The pointer is on the bar, so the hide timer stops; a
										// menu opened from another button is closed.
										Vault.this.stopAutoCloseThread();
										Vault.this.closeShowingPopupMenu( button );
									}
									@Override
									public void mouseExited(MouseEvent event) {
										button.setBackground( btColor );
										if (iconBarEntry.tooltip != null)
											button.setText(iconBarEntry.getDescription());
										debug("button mouseExited");
										// Leaving a button restarts the one-second hide timer
										// unless a button menu is recorded as showing.
										Vault.this.resetAutoCloseThread();
									}
									@Override
									public void mousePressed(MouseEvent event) {
										debug("button mousePressed");
										Vault.this.stopAutoCloseThread();
										// Right click opens the menu 8 pixels up and left of the
										// pointer so the pointer starts inside it, and records it
										// so the bar is not hidden behind it.
										if( event.getButton() == MouseEvent.BUTTON3 ) {
											Point p = MouseInfo.getPointerInfo().getLocation();
											iconPopup.setLocation(p.x - 8, p.y - 8);
											iconPopup.setInvoker(button);
											iconPopup.setVisible(true);
											debug("assigning showingPopupMenu to " + iconPopup.toString());
											Vault.this.showingPopupMenu = iconPopup;
											Vault.this.showingPopupMenuStartTime = Calendar.getInstance().getTimeInMillis();
										}
									}
									@Override
									public void mouseReleased(MouseEvent event) {
										iconPopup.setVisible(false);
										debug("button mouseReleased");
									}
								});
							}
	
						}
	
					}
				}
			} catch (Exception e) {
				// Reports the vault file path with the exception message; the fixed menu items
				// stay usable.
				JOptionPane.showMessageDialog(null, String.format("Exception occurred trying to read '%s': %s", vaultFile, e.getMessage()), "Vault File Processing Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		// tell the user it wasn't found
		if (iconbar.getComponentCount() == 0 && popup.getItemCount() == 5 ) {
			JOptionPane.showMessageDialog(null, "Vault Started\n\n" +
					"Vault file '" + vaultFile.toString() + "' not found, not readable or empty.\n" +
					"Use the Edit Vault File option from the menu to populate the vault.",
					"Vault Initialisation Error", JOptionPane.WARNING_MESSAGE);
			try {
				// createNewFile makes an empty file only if none exists, giving the editor a
				// target; failure is ignored.
				vaultFile.createNewFile();
			} catch (IOException e1) {
				// we tried
			}
		}
	}

	/**
	 * The password is cleared first, so cancelling leaves none held. The dialog is built once and
	 * reused; getPassword is read right after setVisible returns. An empty password skips
	 * unlocking, leaving the lock state unchanged.
	 */
	protected synchronized void showUnlockDialog() {
		password = null;
		if( unlockDialog == null ) unlockDialog = new PasswordDialog("Unlock Vault", "Unlock", "Cancel", null );
		setLocationNearIcon(unlockDialog);
		unlockDialog.clear();
		unlockDialog.toFront();
		unlockDialog.setVisible( true );
		if( unlockDialog.getPassword().length() > 0 ) {
			unlock( unlockDialog.getPassword() );
		}
	}

	/**
	 * Stores the password and reloads; a wrong password is detected and reported by loadVaultFile.
	 */
	protected void unlock(String password) {
		this.password = password;
		loadVaultFile();
	}

	/**
	 * Closes the recorded menu only when it belongs to a different button. showingPopupMenu is
	 * cleared only here, so after a button menu opens the hide timer stays off until the pointer
	 * enters another button.
	 */
	protected void closeShowingPopupMenu(JButton button) {
		if( showingPopupMenu != null && showingPopupMenu.getInvoker() != button ) {
			debug("closeShowingPopupMenu(): closing popup menu");
			showingPopupMenu.setVisible(false);
			showingPopupMenu = null;
		}
		else {
			debug("closeShowingPopupMenu(): not closing popup menu");
		}
	}

	protected void resetAutoCloseThread() {
		stopAutoCloseThread();
		startAutoCloseThread();
	}

	/**
	 * interrupt makes the timer's sleep throw, so the thread ends without hiding the bar.
	 */
	protected void stopAutoCloseThread() {
		if( autoHideThread != null && autoHideThread.isAlive() ) {
			debug("stopped auto close thread");
			autoHideThread.interrupt();
		}
	}

	/**
	 * Each call creates a fresh thread; callers stop the old one first through
	 * resetAutoCloseThread.
	 */
	protected void startAutoCloseThread() {
		if( showingPopupMenu != null ) {
			debug("not starting auto close thread, popup menu showing");
			return;
		}
		debug("starting auto close thread");
		autoHideThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					// Runs on this background thread, not the AWT event thread.
					Vault.this.hideIconBar();
				} catch (InterruptedException e) {
				}
			}
		});

		autoHideThread.start();
	}
	
	protected void resetAutoLockThread() {
		stopAutoLockThread();
		startAutoLockThread();
	}

	protected void stopAutoLockThread() {
		if( autoLockThread != null && autoLockThread.isAlive() ) {
			debug("stopped auto lock thread");
			autoLockThread.interrupt();
		}
	}

	/**
	 * Needs vaultFileContents to be non-null; the timeout is in seconds and is raised to at least
	 * five, so a timeout of 2 gives 2000 ms, raised to 5000. A thread still waiting from an
	 * earlier start is stopped, so only the latest unlock or reload counts.
	 */
	protected void startAutoLockThread() {
		if( vaultFileContents.settings.autoLockTimeout <= 0 ) {
			debug("not starting auto lock thread, timeout (" + vaultFileContents.settings.autoLockTimeout + ") <=0" );
			return;
		}
		else if( password == null ) {
			debug("not starting auto lock thread, password == null" );
			return;
		}
		debug("starting auto lock thread" );
		stopAutoLockThread();
		autoLockThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int sleep = 1000 * vaultFileContents.settings.autoLockTimeout;
					if (sleep < 5000) sleep = 5000;
					Thread.sleep(sleep);
					// Dropping the password before reloading makes loadVaultFile take the locked
					// branch, hiding the entries again.
					password = null;
					loadVaultFile();
				} catch (InterruptedException e) {
				}
			}
		});

		autoLockThread.start();
	}
	
	/**
	 * Present the settings dialog box.
	 */
	private void settings() {
		// A second call while the dialog exists just shows it again; otherwise doShow reports
		// whether settings changed, the vault is reloaded only then, and the reference is cleared
		// once doShow returns.
		hideIconBar();
		if( settingsDialog != null ) {
			settingsDialog.setVisible(true);
		}
		else {
			settingsDialog = new VaultFileSettingsEditor(this);
			boolean changed = settingsDialog.doShow();
			if( changed == true ) {
				loadVaultFile();
			}
			settingsDialog = null;
		}
	}

	/**
	 * Launch the password file editor.
	 */
	private void editVaultFile() {
		// A locked vault must be unlocked before editing; editPasswordFileDialog stays set while
		// the editor is open, which makes showIconBar bring the editor forward instead of the bar.
		hideIconBar();
		if( vaultFileIsLocked ) {
			showUnlockDialog();
			if( vaultFileIsLocked ) {
				return;
			}
		}
		if( editPasswordFileDialog != null ) {
			editPasswordFileDialog.setVisible(true);
		}
		else {
			editPasswordFileDialog = new EditPasswordFile(this, vaultFile);
			boolean changed = editPasswordFileDialog.doShow();
			if( changed == true ) {
				loadVaultFile();
			}
			editPasswordFileDialog = null;
		}
	}

	public void about(String title, Component parent) {
		hideIconBar();
		String example = "{\n" + 
				"  \"entries\": [\n" + 
				"    {\n" +
				"      \"enabled\": true, \"description\": \"entry1\",\n" + 
				"      \"iconbar\": { \"enabled\": true, \"description\": \"e1\", \"icon\": \"monero-original.png\", \"color\": \"237-121-252\" },\n" + 
				"      \"menu\": { \"enabled\": true },\n" + 
				"      \"values\": [ { \"value\": \"password1\", \"modifier\": \"none\" }, { \"value\": \"shift value 1\", \"modifier\": \"shift\" } ]\n" +
				"    },\n" + 
				"    {\n" +
				"      \"enabled\": true, \"separator\": true\n" + 
				"    },\n" + 
				"    {\n" +
				"      \"enabled\": true, \"description\": \"entry2\",\n" +
				"      \"iconbar\": {\n" +
				"        \"enabled\": true, \"description\": \"e2\", \"icon\": \"monero-original.png\", \"color\": \"YELLOW\",\n" +
				"        \"values\" : [ { \"value\": \"menubar password2\", \"modifier\": \"none\" } ]\n" +
				"      },\n" +
				"      \"menu\": {\n" + 
				"        \"enabled\": true,\n" + 
				"        \"values\" : [ { \"value\": \"popup menu password2\", \"modifier\": \"none\" } ]\n" +
				"      }\n" +
				"    }\n" +
				"  ],\n" + 
				"  \"settings\": {\n" +
				"    \"iconBarAutoPopup\": false,\n" +
				"    \"iconBarMaxIconSize\": 32,\n" +
				"    \"autoLockTimeout\": 0\n" +
				"  }\n" + 
				"}\n";
		Object[] options = {"Copy Vault File Path", "Copy Vault Auto-Start Directory", "Copy Example", "Close" };
		// The result is the index into options, so 0, 1 and 2 copy the path, the startup folder or
		// the example JSON; Close or dismissing the dialog copies nothing.
		int dialogResult = JOptionPane.showOptionDialog(parent, "Vault " + VERSION + " (c)2017-2019 Acmesoft Ltd.\n" +
				"Visit www.acmesoft.example for support.\n\n" +
				"Vault file location: " + vaultFile.toString() + "\n\n" +
				"Sample vault file contents:\n\n" + example + "\n" +
				"To automatically start the Vault when you login in Windows copy the jar file to folder\n" +
				System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\n"
				, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[3] );
		if( dialogResult == 0 ) {
			// restore is false, so this copy is not undone and no countdown starts.
			setClipboard(vaultFile.toString(), false, true);
		}
		else if( dialogResult == 1 ) {
			setClipboard(System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Startup", false, true);
		}
		else if( dialogResult == 2 ) {
			setClipboard(example, false, true);
		}
	}

	/**
	 * Writes text to the system clipboard. With restore, the countdown is reset to 10; only the
	 * first call saves the current text and starts the restore thread, and later calls during the
	 * countdown just reset it. The balloon reports the seconds remaining.
	 */
	public synchronized void setClipboard(String text, boolean restore, boolean showMessage) {

		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		final Clipboard clipboard = defaultToolkit.getSystemClipboard();

		// save the value currently in the clipboard
		if (restore == true) {

			previousClipboardRestoreTime = 10;

			if (previousClipboardContents == null) {
				try {
					// Non-text clipboard content or any read failure is saved as an empty string,
					// which is what gets restored.
					previousClipboardContents = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				} catch (Exception e) {
					previousClipboardContents = "";
				}
				Runnable restorepreviousValueRunnable = new Runnable() {
					@Override
					public void run() {
						// animation is fixed at 2, so only the last branch of the loop runs.
						int animation = 2;

						trayIcon.setImage(loadImage(copiedIcon, 16, true));

						// count down once per second, then put the previous contents back
						while (true) {
							// Post-decrement tests before lowering: from 10 the passes show 9, 8
							// and so on down to 0, then the test on 0 ends the loop, giving ten
							// ticks of about one second each. The lock keeps a reset by
							// setClipboard from being lost in the decrement.
							synchronized (Vault.this) {
								if (previousClipboardRestoreTime-- <= 0)
									break;
							}

							if( animation == 0 ) {
								try {
									Image img  = loadImage("/resources/iconfinder_number_" + previousClipboardRestoreTime + "_blue.png", 16, true);
									Image copy = loadImage(copiedIcon, 16, true);
									img  = joinImages(copy, img);
									trayIcon.setImage(img);
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}
							else if (animation == 1) {
								try {
									Thread.sleep(400);
									Image img = loadImage("/resources/iconfinder_number_"
											+ previousClipboardRestoreTime + "_green.png", 16, true);
									trayIcon.setImage(img);
									Thread.sleep(100);
									trayIcon.setImage(loadImage(copiedIcon, 16, true));
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
							}
							else if( animation >= 2 ) {
								try {
									// Overlays the digit image on the copied icon for 300 ms, then
									// shows the plain copied icon for 700 ms.
									Image timerImage = loadImage("/resources/iconfinder_number_"
											+ previousClipboardRestoreTime + "_blue.png", 16, true);
									Image copy = loadImage(copiedIcon, 16, true);
									timerImage = joinImages(copy, timerImage);
									trayIcon.setImage(timerImage);
									Thread.sleep(300);
									trayIcon.setImage(loadImage(copiedIcon, 16, true));
									Thread.sleep(700);
								
								} catch (InterruptedException e) {
								}
							}
						}

						// Putting the saved text back and nulling the field lets the next copy
						// save a fresh value; under the lock a copy comes wholly before (and is
						// restored) or after (and starts a new restore thread).
						synchronized (Vault.this) {
							clipboard.setContents(new StringSelection(previousClipboardContents), null);
							previousClipboardContents = null;
						}

						// The tray icon returns to the normal or locked image according to the
						// lock state at this moment.
						if( vaultFileIsLocked == false ) trayIcon.setImage(loadImage(normalIcon, 16, true));
						else                             trayIcon.setImage(loadImage(lockedIcon, 16, true));
					}
				};
				Thread restorepreviousValueThread = new Thread(restorepreviousValueRunnable);
				restorepreviousValueThread.start();
			}
		}

		// the really important part.
		clipboard.setContents(new StringSelection(text), null);

		// The countdown is read after the reset above, so with restore the balloon says 10
		// seconds.
		if( showMessage ) {
			if( restore ) {
				trayIcon.displayMessage("Vault", "Copied value to clipboard.\n\n" +
						"Restoring clipboard in " + previousClipboardRestoreTime + " seconds.",
						TrayIcon.MessageType.INFO);
			}
			else {
				trayIcon.displayMessage("Vault", "Copied value to clipboard.", TrayIcon.MessageType.INFO);
			}
		}
	}

	/**
	 * Reads a classpath image. When scaling, a null scale means the iconBarMaxIconSize setting, or
	 * 32 before any file is loaded. Only larger images are scaled, always to a square: 48x48 with
	 * scale 16 becomes 16x16, while 12x12 stays as it is. An IOException returns null; a missing
	 * resource makes ImageIO.read throw instead.
	 */
	public Image loadImage(String fileName, Integer scale, boolean scaling) {
		Image buff = null;

		try {
			buff = ImageIO.read(getClass().getResourceAsStream(fileName));
			
			if (scaling) {
				Integer scaleFactor = scale;
				if (scaleFactor == null) {
					if( vaultFileContents != null ) {
						scaleFactor = vaultFileContents.settings.iconBarMaxIconSize;
					}
					else {
						scaleFactor = 32;
					}
				}
		
				if (buff.getHeight(null) > scaleFactor || buff.getWidth(null) > scaleFactor) {
					buff = buff.getScaledInstance(scaleFactor, scaleFactor, Image.SCALE_SMOOTH);
				}
			}

			return buff;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Images are drawn in argument order at the origin on a canvas the size of the first, so later
	 * ones cover earlier ones; an empty call fails on images[0].
	 */
	public static BufferedImage joinImages(Image... images) {
		BufferedImage result = new BufferedImage(images[0].getWidth(null), images[0].getHeight(null), BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < images.length; i++) {
			Graphics g = result.getGraphics();
			g.drawImage(images[i], 0, 0, null);
		}
		return result;
	}
	
	/**
	 * Compares the full screen size with the maximum window bounds to tell which side the taskbar
	 * occupies, then places d next to it. With a bottom taskbar, a 1080-pixel screen and bounds
	 * height 1040 with y of 0, d is aligned to the bottom, at pointer x minus half the icon size
	 * when that is left of the right edge. With no taskbar difference the bottom-right corner is
	 * kept.
	 */
	private void setLocationNearIcon(Component d) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		
		Point mouseLocation = MouseInfo.getPointerInfo().getLocation();

		int x = r.width - d.getSize().width;
		int y = r.height - d.getSize().height;

		int iconHalfSize = 8;
		try {
			// Half of the icon size setting by integer division, e.g. 32 gives 16; with no
			// contents loaded the exception leaves 8.
			iconHalfSize = Math.round(vaultFileContents.settings.iconBarMaxIconSize / 2);
		} catch( Exception e ) {
		}

		if( screenSize.height != r.height && r.y == 0 ) {
			// toolbar on lower side of screen
			x = r.width - d.getSize().width;
			if( x > mouseLocation.x ) {
				x = mouseLocation.x - iconHalfSize;
			}
			y = r.height - d.getSize().height;
		}
		else if( screenSize.height != r.height && r.y != 0 ) {
			// toolbar on upper side of screen
			x = r.width - d.getSize().width;
			if( x > mouseLocation.x ) {
				x = mouseLocation.x - iconHalfSize;
			}
			y = r.y;
		}
		else if( screenSize.width != r.width && r.x != 0 ) {
			// toolbar on left side of screen
			x = r.x;
			// Side taskbars align d vertically with the pointer rather than the screen edge.
			y = mouseLocation.y - 12 - iconHalfSize;
		}
		else if( screenSize.width != r.width && r.x == 0 ) {
			// toolbar on right side of screen
			x = r.width - d.getSize().width;
			y = mouseLocation.y - 12 - iconHalfSize;
		}

		d.setLocation(x, y);
		d.repaint();
	}

	/**
	 * A first argument names the vault file; otherwise vault.txt in a folder created under APPDATA
	 * is used, and any failure leaves the name null so the constructor's default applies.
	 */
	public static void main(String[] args) {
		String filename = null;
		if (args.length > 0) {
			filename = args[0];
		} else {
			String appdata = System.getenv("APPDATA");
			if (appdata != null && appdata.length() > 0) {
				Path basedir = Paths.get(appdata);
				if (Files.isDirectory(basedir)) {
					try {
						Path rensabexHome = Files.createDirectories(Paths.get(appdata, "Acmesoft" ) );
						if( rensabexHome != null ) {
							filename = rensabexHome.toString() + File.separator + "vault.txt";
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		File vaultFile = filename == null ? null : new File(filename);
		// The constructor does all the work; the tray icon and windows keep the program running
		// after main returns.
		new Vault(vaultFile);
	}
}
