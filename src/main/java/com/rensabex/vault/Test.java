/*
 * Reads a vault JSON file as UTF-8, parses it with Gson, links parent references, and prints it
 * pretty-printed before and after decrypting its values in place, followed by toString dumps. A
 * second parse of the same text supplies the undecrypted objects, because decrypt() overwrites the
 * values held by the first copy.
 */
package com.rensabex.vault;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Test {
	
	public static void main(String[] args) {
		parseJson("doc/sample_vault_file.json");
	}
	
	private static void parseJson(String filePath) {
		String json;
		try {
			json = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
			VaultFile data = new Gson().fromJson(json, VaultFile.class);
			// Must follow parsing, because Gson leaves the transient parent links empty.
			data.link();
			
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			String vaultFileContents = gson.toJson(data);
			System.out.println(new StringBuilder().append("Original file\n").append(vaultFileContents).toString());
			
			data.decrypt();
			vaultFileContents = gson.toJson(data);
			System.out.println(new StringBuilder().append("\nDecrypted file\n").append(vaultFileContents).toString());
			
			System.out.println("\nParsed objects:\n");
			System.out.println(data.toString());
			
			VaultFile data2 = new Gson().fromJson(json, VaultFile.class);
			data2.link();
			System.out.println("\nOriginal objects:\n");
			System.out.println(data2.toString());
			
		} catch (IOException e) {
			e.printStackTrace();
		}


	}
	

}
