/*
 * Root of a parsed vault file: holds the entry array and the settings, and passes link, decrypt
 * and encrypt calls on to each entry in array order.
 */
package com.rensabex.vault;

import java.util.Arrays;

public class VaultFile {
	
	VaultFileEntry[] entries = null;
	VaultFileSettings settings = null;
	
	public VaultFile() {};

	@Override
	public String toString() {
		return new StringBuilder().append("VaultFile [entries=").append(Arrays.toString(entries)).append("]").toString();
	}
	
	public void link() {
		if(entries != null) {
			for(int i = 0; i < entries.length; i++) {
				entries[i].link();
			}
		}
		
		// After link, settings is non-null; the field defaults apply when the file supplies none.
		if(settings == null) {
			settings = new VaultFileSettings();
		}
	}
	
	public void decrypt() {
		if(entries != null) {
			for(int i = 0; i < entries.length; i++) {
				entries[i].decrypt();
			}
		}
	}
	
	public void encrypt() {
		if(entries != null) {
			for(int i = 0; i < entries.length; i++) {
				entries[i].encrypt();
			}
		}
	}

	public boolean isEmpty() {
		if(entries == null || entries.length == 0) return true;
		return false;
	}
	
	public boolean isAllDisabled() {
		boolean result = true;
		
		// A null array counts as not all disabled, while an empty array yields true because the
		// loop never runs.
		if(entries == null) {
			result = false;
		}
		else {
			for(int i = 0; i < entries.length && result; i++) {
				if(entries[i].enabled) {
					result = false;
				}
			}			
		}

		return result;
	}
}
