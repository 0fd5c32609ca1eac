/*
 * A single menu item with a fixed isOK rule: a disabled item fails, a separator passes, and any
 * other item needs both a description and a modifier.
 */
package com.rensabex.vault;

public class VaultFileEntryIconBarMenuItem {
	boolean enabled = true;
	String description = null;
	String modifier = null;
	Boolean separator = null;
	
	public VaultFileEntryIconBarMenuItem() {};
	
	@Override
	public String toString() {
		return new StringBuilder().append("VaultFileEntryIconBarMenuItem [enabled=").append(enabled)
				.append(", description=").append(description).append(", modifier=").append(modifier)
				.append(", separator=").append(separator).append("]").toString();
	}

	public boolean isOK() {
		if(!enabled) return false;
		
		if(separator != null && separator) return true;
		
		// Empty strings pass this check; only null fails.
		if(description == null || modifier == null) return false;
		
		
		return true;
	}
}
