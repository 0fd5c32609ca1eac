/*
 * Unit tests of the vault file model's parsing, modifier lookup and validity checks, of the popup
 * menu's separators, the digits-only field and EncryptDecrypt's edge and error cases. parse turns
 * single-quoted JSON into real JSON with Gson and calls link before the model is queried. The
 * first test runs the program's Test.main with System.out captured and checks the order and
 * content of what it prints.
 */
package com.rensabex.vault;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.rensabex.vault.swing.VaultPopupMenu;

import java.awt.MenuItem;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VaultFileTest {

	private static VaultFile parse(String json) {
		// Every apostrophe becomes a double quote, so test values cannot contain one; Base64
		// values have none.
		VaultFile file = new Gson().fromJson(json.replace('\'', '"'), VaultFile.class);
		file.link();
		return file;
	}

	@Test
	void testDumpPrintsSampleBeforeAndAfterDecrypting() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush and UTF-8 make the buffer hold all output and decode as it was written; the
		// old stream is put back in finally.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			com.rensabex.vault.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String dump = buffer.toString("UTF-8");
		// The dump must run in this order: original, decrypted, parsed, then original objects.
		int decrypted = dump.indexOf("\nDecrypted file\n"), parsed = dump.indexOf("\nParsed objects:"), original = dump.indexOf("\nOriginal objects:");
		assertTrue(dump.startsWith("Original file\n{") && decrypted > 0 && parsed > decrypted && original > parsed, dump);
		assertTrue(dump.substring(0, decrypted).contains("\"ENCRYPTED:"));
		String plain = dump.substring(decrypted, parsed);
		assertFalse(plain.contains("ENCRYPTED:"));
		assertTrue(plain.contains("mail@example.com") && plain.contains("NL00BANK0123456789"));
		assertTrue(dump.substring(original).contains("ENCRYPTED:"), "the second parse keeps the stored values");
	}

	@Test
	void valueLookupMatchesCaseInsensitivelyThenFallsBackToEntryAndNone() {
		// Modifier names differ in case; two entry values share ctrl, one value is encrypted, and
		// meta is a fifth modifier.
		VaultFile file = parse("{'entries':[{'description':'E','values':[{'value':'n','modifier':'none'},"
				+ "{'value':'c1','modifier':'CTRL'},{'value':'c2','modifier':'ctrl'},"
				+ "{'value':'" + EncryptDecrypt.encrypt("a") + "','modifier':'alt','popuplabel':'A'}],"
				+ "'iconbar':{'values':[{'value':'s','modifier':'Shift','popuplabel':'S'},{'value':'x','modifier':'meta'}]}},"
				+ "{'description':'F','iconbar':{'values':[{'value':'s','modifier':'shift'}]}}]}");
		VaultFileEntryIconBar bar = file.entries[0].iconbar;
		assertEquals("s", bar.getShiftValue());
		// The icon bar has no ctrl value of its own, so the entry's first ctrl value, "c1", is
		// used.
		assertEquals("c1", bar.getCtrlValue(), "the entry's first match wins");
		assertEquals("a", bar.getAltValue(), "values are decrypted");
		assertEquals("n", bar.getNormalValue());
		// The entry itself has no shift value, so the "none" value stands in.
		assertEquals("n", file.entries[0].getShiftValue(), "no shift value falls back to none");
		List<String> all = new ArrayList<String>();
		for (VaultFileEntryValue v : bar.getAllValues()) all.add(v.value);
		// One value per modifier in the order none, shift, ctrl, alt: meta is left out, and the
		// alt value is returned still encrypted.
		assertEquals(Arrays.asList("n", "s", "c1", file.entries[0].values[3].value), all);
		assertEquals(2, bar.getAllValuesWithPopupLabel().size());
		assertEquals("S", bar.getAllValuesWithPopupLabel().get(0).popuplabel);
		// Entry F has no ctrl value and no "none" value either, so null.
		assertNull(file.entries[1].iconbar.getCtrlValue(), "no value and no none value");
	}

	@Test
	void isOKAndIsAllDisabled() {
		VaultFile file = parse("{'entries':[{'description':'Mail','values':[],'menu':{},'iconbar':{'description':''}},"
				+ "{'description':'X','values':null,'menu':{'values':null},'iconbar':{'enabled':false,'values':[]}},"
				+ "{'values':[],'menu':{}},{'enabled':false,'separator':true},{'separator':true},"
				+ "{'description':'Bank','values':[],'menu':{}}]}");
		// An empty menu takes the entry's description, and an empty values array still counts.
		assertTrue(file.entries[0].menu.isOK(), "the entry's description and an empty array count");
		assertFalse(file.entries[0].iconbar.isOK(), "an empty description fails");
		assertFalse(file.entries[1].menu.isOK(), "no values anywhere");
		assertFalse(file.entries[1].iconbar.isOK(), "disabled");
		assertFalse(file.entries[2].menu.isOK(), "no description anywhere");
		assertFalse(file.entries[3].isOK());
		assertTrue(file.entries[5].isOK(), "a menu alone is enough");
		assertFalse(file.entries[2].isOK(), "as good as its one part");
		assertTrue(file.entries[4].isOK(), "a separator needs no menu or icon bar");
		assertFalse(file.isAllDisabled());
		assertTrue(parse("{'entries':[{'enabled':false},{'enabled':false}]}").isAllDisabled());
		assertTrue(parse("{'entries':[]}").isAllDisabled() && parse("{'entries':[]}").isEmpty());
		// With no entries array at all the file is not all disabled, while an empty array makes it
		// both all disabled and empty.
		assertFalse(parse("{}").isAllDisabled());
	}

	@Test
	void popupMenuAddsOnlySeparatorsBetweenItems() {
		// A separator is kept only between two items: leading, doubled and trailing ones leave no
		// trace, giving "a", "-", "b".
		VaultPopupMenu menu = new VaultPopupMenu();
		menu.addSeparator();
		menu.add(new MenuItem("a"));
		menu.addSeparator();
		menu.addSeparator();
		menu.add(new MenuItem("b"));
		menu.addSeparator();
		assertEquals(3, menu.getItemCount());
		assertEquals(Arrays.asList("a", "-", "b"), VaultFixture.labels(menu));
	}

	@Test
	void numberFieldDropsTextWithNonDigits() {
		JNumberTextField field = new JNumberTextField();
		assertEquals(0, field.getNumber());
		field.setText("12a");
		assertEquals("", field.getText());
		field.setText("32");
		// The insertion holds a non-digit, so it is dropped whole and 32 stays.
		field.replaceSelection("-1");
		assertEquals(32, field.getNumber());
	}

	@Test
	void encryptionErrorPathsGiveTheTextBack() {
		String locked = EncryptDecrypt.encrypt("pw", "{}");
		assertTrue(locked.startsWith("LOCKED:"));
		assertEquals("{}", EncryptDecrypt.decrypt("pw", locked));
		assertEquals(locked, EncryptDecrypt.decrypt("wrong", locked));
		assertEquals(locked, EncryptDecrypt.decrypt("", locked));
		assertEquals(locked, EncryptDecrypt.decrypt(null, locked));
		assertEquals("{}", EncryptDecrypt.decrypt("pw", "{}"));
		// The Base64 decoding fails and open gives the text back.
		assertEquals("LOCKED:not base64!", EncryptDecrypt.decrypt("pw", "LOCKED:not base64!"));
		// A payload this short cannot hold the 16-byte salt and the 12-byte IV, so the text comes
		// back.
		assertEquals("ENCRYPTED:AAAA", EncryptDecrypt.decrypt("ENCRYPTED:AAAA"));
		// The one-argument decrypt only looks for "ENCRYPTED:", so a locked text is passed
		// through.
		assertEquals(locked, EncryptDecrypt.decrypt(locked), "a locked text is no value");
		String value = EncryptDecrypt.encrypt("é1");
		// Salt and IV are drawn fresh on each call, so the same value encrypts differently.
		assertNotEquals(value, EncryptDecrypt.encrypt("é1"), "a fresh salt each time");
		assertEquals(value, EncryptDecrypt.encrypt(value));
		// A non-ASCII character survives the UTF-8 round trip.
		assertEquals("é1", EncryptDecrypt.decrypt(value));
		assertNull(EncryptDecrypt.encrypt(null));
		assertNull(EncryptDecrypt.decrypt(null));
	}
}
