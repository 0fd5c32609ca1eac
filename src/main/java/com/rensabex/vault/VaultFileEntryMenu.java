/*
 * Menu part of an entry. Like the icon bar, it falls back to the owning entry for description and
 * separator, and through the holder parent for values.
 */
package com.rensabex.vault;

import java.util.Arrays;

public class VaultFileEntryMenu extends VaultFileEntryValueHolder {
	boolean enabled = true;
	String description = null;
	Boolean separator = null;
	/**
	 * Transient and set only by link(); getDescription and getSeparator need it whenever their own
	 * field is null.
	 */
	private transient VaultFileEntry parent = null;
	VaultFileEntryValue[] values = new VaultFileEntryValue[0];
	
	public VaultFileEntryMenu() {};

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
		return new StringBuilder().append("VaultFileEntryMenu [enabled=").append(enabled).append(", description=")
				.append(description).append(", separator=").append(separator).append(", values=")
				.append(Arrays.toString(values)).append("]").toString();
	}
	
	public void link(VaultFileEntry parent) {
		super.link(parent);
		this.parent = parent;
	}

	public String getDescription() {
		return description != null ? description : parent.description;
	}
	
	public boolean getSeparator() {
		return separator != null ? separator.booleanValue() : parent.getSeparator();
	}

	@Override
	public boolean isOK() {
		// Example: a null menu description with an entry description of "Mail" passes; both null,
		// or an empty string, fails.
		if(!enabled || getDescription() == null || getDescription().length() == 0) return false;
		
		if(!super.isOK()) return false;
		
		return true;
	}
}
