/*
 * One top-level vault entry that holds its own values plus an optional icon bar and menu. Once
 * linked, those two fall back to this entry's values, description and separator flag.
 */
package com.rensabex.vault;

import java.util.Arrays;

public class VaultFileEntry extends VaultFileEntryValueHolder {
	boolean enabled = true;
	String description = null;
	Boolean separator = null;
	VaultFileEntryIconBar iconbar = null;
	VaultFileEntryMenu menu = null;
	VaultFileEntryValue[] values = new VaultFileEntryValue[0];
	
	public VaultFileEntry() {};

	@Override
	public VaultFileEntryValue[] getValues() {
		return values;
	}
	
	@Override
	public void setValues(VaultFileEntryValue[] values) {
		this.values = values;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("VaultFileEntry [enabled=").append(enabled).append(", description=")
				.append(description).append(", separator=").append(separator).append(", iconbar=").append(iconbar)
				.append(", menu=").append(menu).append(", values=").append(Arrays.toString(values)).append("]")
				.toString();
	}
	
	/**
	 * An absent separator flag reads as false.
	 */
	public boolean getSeparator() {
		if(separator != null && separator.booleanValue()) return true;
		
		return false;
	}
	
	public void link() {
		// An entry gets no holder parent, so value lookups stop at its own array.
		super.link(null);
		if(iconbar != null) {
			iconbar.link(this);
		}
		if(menu != null) {
			menu.link(this);
		}
	}
	
	/**
	 * The children are decrypted before the entry's own values. Each holder rewrites only its own
	 * array, so no value is decrypted twice.
	 */
	@Override
	public void decrypt() {
		if(iconbar != null) {
			iconbar.decrypt();
		}
		
		if(menu != null) {
			menu.decrypt();
		}
		
		super.decrypt();
	}
	
	@Override
	public boolean isOK() {
		if(!enabled) return false;
		
		// A separator entry is valid without an icon bar or menu.
		if(getSeparator()) return true;
		
		if(iconbar == null && menu == null) return false;
		
		if((iconbar == null || iconbar.isOK()) && (menu == null || menu.isOK())) {
			return true;
		}
		
		return false;
	}
}
