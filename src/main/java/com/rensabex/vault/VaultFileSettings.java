/*
 * Display and lock settings with field defaults. The copy constructor gives the editors a working
 * copy, and comparing it with the original field by field through equals tells whether anything
 * changed.
 */
package com.rensabex.vault;

import java.util.Objects;

public class VaultFileSettings {
	
	boolean iconBarAutoPopup = true;
	int iconBarMaxIconSize = 32;
	int autoLockTimeout = 180;
	boolean showCopyPopupMessage = false;
	String normalIcon = "vault4.png";
	String lockedIcon = "vault4_red.png";
	String copiedIcon = "clipboard_paste_image.png";
	
	/**
	 * Copies each field in turn; the Strings are immutable, so the copy shares nothing editable
	 * with the source. toClone must be non-null.
	 */
	public VaultFileSettings(VaultFileSettings toClone) {
		this.iconBarAutoPopup = toClone.iconBarAutoPopup;
		this.iconBarMaxIconSize = toClone.iconBarMaxIconSize;
		this.autoLockTimeout = toClone.autoLockTimeout;
		this.showCopyPopupMessage = toClone.showCopyPopupMessage;
		this.normalIcon = toClone.normalIcon;
		this.lockedIcon = toClone.lockedIcon;
		this.copiedIcon = toClone.copiedIcon;
	}
	
	public VaultFileSettings() {
		
	}
	
	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, which keeps the two consistent.
		return Objects.hash(autoLockTimeout, copiedIcon, iconBarAutoPopup, iconBarMaxIconSize, lockedIcon, normalIcon,
				showCopyPopupMessage);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a plain one.
		if (getClass() != obj.getClass())
			return false;
		VaultFileSettings other = (VaultFileSettings) obj;
		if (autoLockTimeout == other.autoLockTimeout && Objects.equals(copiedIcon, other.copiedIcon)
				&& iconBarAutoPopup == other.iconBarAutoPopup && iconBarMaxIconSize == other.iconBarMaxIconSize
				&& Objects.equals(lockedIcon, other.lockedIcon) && Objects.equals(normalIcon, other.normalIcon)
				&& showCopyPopupMessage == other.showCopyPopupMessage)
			return true;
		
		return false;
	}
}
