/*
 * Plain record of one stored value, the modifier name it applies to and an optional popup label;
 * Gson fills the fields by name.
 */
package com.rensabex.vault;

public class VaultFileEntryValue {
	String value = null;
	String modifier = null;
	String popuplabel = null;
	
	public VaultFileEntryValue() {};

	@Override
	public String toString() {
		return new StringBuilder().append("VaultFileEntryValue [value=").append(value).append(", modifier=")
				.append(modifier).append(", popuplabel=").append(popuplabel).append("]").toString();
	}
}
