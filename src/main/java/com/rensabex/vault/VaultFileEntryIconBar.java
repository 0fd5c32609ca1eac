/*
 * Icon-bar part of an entry: it has its own values, icon, color and tooltip, and after link() it
 * falls back to the owning entry for description and separator.
 */
package com.rensabex.vault;

import java.util.Arrays;

public class VaultFileEntryIconBar extends VaultFileEntryValueHolder {
	boolean enabled = true;
	String description = null;
	Boolean separator = null;
	String icon = null;
	String color = null;
	String tooltip = null;
	/**
	 * Transient, so Gson neither reads nor writes it. It stays null until link() runs, and the
	 * getters below dereference it whenever their own field is null.
	 */
	private transient VaultFileEntry parent = null;
	VaultFileEntryValue[] values = new VaultFileEntryValue[0];
	
	public VaultFileEntryIconBar() {};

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
		return new StringBuilder().append("VaultFileEntryIconBar [enabled=").append(enabled).append(", description=")
				.append(description).append(", separator=").append(separator).append(", icon=").append(icon)
				.append(", color=").append(color).append(", tooltip=").append(tooltip).append(", values=")
				.append(Arrays.toString(values)).append("]").toString();
	}
	
	public void link(VaultFileEntry parent) {
		// Sets both the holder parent, used for value lookups, and this typed parent, used for
		// description and separator.
		super.link(parent);
		this.parent = parent;
	}

	public String getDescription() {
		return description != null ? description : parent.description;
	}
	
	public Boolean getSeparator() {
		return separator != null ? separator.booleanValue() : parent.getSeparator();
	}
	
	@Override
	public boolean isOK() {
		if(!enabled) return false;
		
		// After the entry fallback, an empty description is rejected the same way as a missing
		// one.
		if(getDescription() == null || getDescription().length() == 0) return false;
		
		if(!super.isOK()) return false;
		
		return true;
	}
}
