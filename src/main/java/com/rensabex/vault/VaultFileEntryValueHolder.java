/*
 * Base for every part that carries values. It looks up a value by modifier name in its own array
 * and then up the parent chain set by link(), and it decrypts or encrypts its own array in place.
 * Subclasses only supply that array through getValues and setValues.
 */
package com.rensabex.vault;

import java.util.ArrayList;
import java.util.List;

public abstract class VaultFileEntryValueHolder {
	public enum Modifier {
		NONE,
		SHIFT,
		CTRL,
		ALT
	}
	
	/**
	 * Transient, so it must be rebuilt with link() after each parse.
	 */
	private transient VaultFileEntryValueHolder parent =null; 
	
	@Override
	public String toString() {
		return new StringBuilder().append("VaultFileEntryValueHolder [parent=").append(parent).append("]").toString();
	}
	
	public abstract VaultFileEntryValue[] getValues();
	public abstract void setValues(VaultFileEntryValue[] values);
	
	public void link(VaultFileEntryValueHolder parent) {
		this.parent = parent;
	}
	
	public void decrypt() {
		VaultFileEntryValue[] values = getValues();
		
		if(values != null) {
			// Rewrites each element's value field in place; setValues then stores the same array
			// back.
			for(VaultFileEntryValue value: values) {
				value.value = EncryptDecrypt.decrypt(value.value);
			}
			
			setValues(values);
		}
	}
	
	public void encrypt() {
		VaultFileEntryValue[] values = getValues();
		
		if(values != null) {
			for(VaultFileEntryValue value: values) {
				value.value = EncryptDecrypt.encrypt(value.value);
			}
			
			setValues(values);
		}
	}
	
	public List<VaultFileEntryValue> getAllValues(){
		List<VaultFileEntryValue> result = new ArrayList<VaultFileEntryValue>(Modifier.values().length);
		
		// Resolves one value per modifier in NONE, SHIFT, CTRL, ALT order, so the list holds at
		// most four items.
		for(Modifier m: Modifier.values()) {
			VaultFileEntryValue value = getVaultFileEntryValue(m.name());
			if(value != null) {
				result.add(value);
			}
		}
		
		return result;
	}
	
	public List<VaultFileEntryValue> getAllValuesWithPopupLabel(){
		List<VaultFileEntryValue> result = new ArrayList<VaultFileEntryValue>(Modifier.values().length);
		
		for(Modifier m: Modifier.values()) {
			VaultFileEntryValue value = getVaultFileEntryValue(m.name());
			if(
				value != null 
				&&
				(
				value.popuplabel != null 
				&& 
				value.popuplabel.length() > 0
				)
			) {
				result.add(value);
			}
		}
		
		return result;
	}
	
	public String getNormalValue() {
		return getValue("none");
	}

	public String getShiftValue() {
		return getValue("shift");
	}

	public String getCtrlValue() {
		return getValue("ctrl");
	}

	public String getAltValue() {
		return getValue("alt");
	}
	
	public boolean isOK() {
		// Fails only when the own array is null and there is no parent array; an empty array
		// counts as present.
		if(getValues() == null && (parent == null || parent.getValues() == null)) return false;
		
		return true;
	}
	
	private VaultFileEntryValue getVaultFileEntryValue(String modifier) {
		VaultFileEntryValue result = null;
		
		if(getValues() != null) {
			for(VaultFileEntryValue value: getValues()) {
				// The match ignores case, so "SHIFT" in the file matches the enum name, and the
				// first match in array order wins.
				if(modifier.equalsIgnoreCase(value.modifier)) {
					result = value;
					break;
				}
			}
		}
		
		if(result == null && parent != null) {
			result = parent.getVaultFileEntryValue(modifier);
		}

		return result;
	}
	
	private String getValue(String modifier) {
		String result = null;
		
		VaultFileEntryValue value = getVaultFileEntryValue(modifier);
		
		if(value == null) {
			// Example: asking an icon bar for ctrl when it has only a shift value and its entry
			// has a none value finds no ctrl in either. This fallback then returns the entry's
			// none value, which is decrypted below.
			value = getVaultFileEntryValue("none");
		}
		
		if(value != null) {
			result = EncryptDecrypt.decrypt(value.value);
		}
		
		return result;
	}

}
