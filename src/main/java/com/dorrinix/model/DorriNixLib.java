/*
 * Decides whether a license is valid by combining a register file, license text fetched through a
 * native call, and the user name from AppSettings. isLicenseValid first calls readRegisterKey,
 * which decrypts the register file with an embedded public key, checks a 10-byte checksum, fills a
 * 10-byte array with the stored user bytes and returns the remaining secret bytes. It then loads
 * the license text, matches the user name against the stored bytes, and requires enough secret
 * bytes to appear among the parsed license keys.
 */
package com.dorrinix.model;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public final class DorriNixLib {
	/**
	 * loadLicenseText returns null while this is false, and the static block assigns it only
	 * false.
	 */
	private static boolean initialized = false;
	
	static {
		try {
			if (!initialized) {
				synchronized (DorriNixLib.class.getClass()) {
					if (!initialized) {
						initialized = false;
					}
				}
			}
		} catch (UnsatisfiedLinkError e) {
		} catch (Exception e) {
		}
	}
	
	public DorriNixLib() {
	}
	
	
	
	
	/**
	 * loadLicenseText treats a true result as meaning output[0] holds a byte array that this same
	 * cipher instance can decrypt with its session key.
	 */
	private native static boolean getData(Object[] output, ExchangeCipher cipher);
	
	
	
	
	
	
	
	
	public final boolean isLicenseValid() {
		byte[] regKey = new byte[10];
		byte[] secretKey = this.readRegisterKey(regKey);
		if (secretKey == null) {
			return false;
		}
		
		String license = null;
		
		try {
			license = loadLicenseText();
		} catch (Exception e) {
			return false;
		}
		
		AppSettings settings = AppSettings.getInstance();
		String user = settings.getUserName();
		if (user == null || user.trim().length() <= 0) {
			return false;
		}
		
		byte[] userKey = new byte[10];
		// Up to 10 characters are copied as their low byte and the rest stay zero, so "bob" gives
		// three char codes followed by seven zeros.
		for (int i = 0; i < userKey.length && i < user.length(); i++) {
			userKey[i] = (byte) user.charAt(i);
		}
		
		if (!Arrays.equals(userKey, regKey)) {
			// The keys in this file do not belong to the specified user name.
			return false;
		}
		
		List licenseKeys = ExchangeCipher.parseLinesToBytes(user + "\n" + license);
		
		// Dump the license keys into a set and check the secret key
		// against this set.
		
		int thrsh = 50;
		// Keys are distinct, so duplicates collapse; collection stops at 50, and fewer than 6
		// distinct keys fails below.
		Hashtable hash = new Hashtable();
		for (int i = 0; i < licenseKeys.size(); i++) {
			hash.put(licenseKeys.get(i), licenseKeys.get(i));
			if (hash.size() >= thrsh) {
				break;
			}
		}
		
		if (hash.size() < 6) {
			return false;
		}
		
		// Check through the keys for membership in the license.
		int thrshMatch = (int) (0.6666666666666666 * secretKey.length + 0.5);
		int matchCount = 0;
		for (int i = 0; i < secretKey.length; i++) {
			if (hash.contains(new Byte(secretKey[i]))) {
				matchCount++;
				// Removing the match means a byte repeated in secretKey counts only once, since
				// the table holds each value once.
				hash.remove(new Byte(secretKey[i]));
			}
		}
		
		if (matchCount < thrshMatch) {
			return false;
		}
		
		return true;
	}
	
	
	
	private byte[] readRegisterKey(byte[] regKey) {
		if (regKey == null || regKey.length != 10) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(AppSettings.resolvePath("/register.sw")));
			String s;
			while ((s = br.readLine()) != null) {
				sb.append(s + "\n");
			}
			
			String file = sb.toString().trim();
			
			if (file.length() <= 20) {
				return null;
			}
			
			String encr = file.substring(0, file.length() - 20);
			String signature = file.substring(file.length() - 20);
			
			// Decrypt the body with the embedded public key.
			byte[] plain = ExchangeCipher.decryptHexWithPublicKey(encr, "d51ac2c22dfc84e007e25d53f030965c1d6da03c03829c273a03ed94f6538e13011371038452c97f87dbf7040e37d429856ba7db1cdf9a838a413e70768affaede0f245bb412ba20f380a287f36547f8b1342e9c25be5882b8af2edc06f40f8032dc8f07009f35f8f7a64e2ebcd4bc68cbb339b8bc262138ac2df995ab9f9651", "10001");
			
			if (plain.length <= 10) {
				return null;
			}
			
			// The first 10 plaintext bytes go into regKey before the checksum is checked, and the
			// rest form the returned secret.
			byte[] key = new byte[plain.length - 10];
			for (int i = 0; i < 10; i++) {
				regKey[i] = plain[i];
			}
			for (int i = 10; i < plain.length; i++) {
				key[i - 10] = plain[i];
			}
			
			// compare the signature with the code.
			byte[] cryptKey = plain;
			
			// The checksum covers the whole plaintext, user bytes included, and must equal 10
			// bytes decoded from the trailing hex pairs; for example, i=3 reads characters 6 and
			// 7.
			ByteStreamMixer signMixer = new ByteStreamMixer(10);
			signMixer.update(cryptKey, cryptKey.length);
			byte[] licenseSum = signMixer.buffer;
			byte[] fullKey = new byte[10];
			for (int i = 0; i < 10; i++) {
				fullKey[i] = (byte) ExchangeCipher.hexPairValue(signature.charAt(i * 2), signature.charAt(i * 2 + 1));
			}
			if (Arrays.equals(licenseSum, fullKey)) {
				return key;
			}
			
			return null;
		} catch (Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the distinct trimmed lines of the decrypted native data, each followed by a newline,
	 * in Hashtable order rather than source order; bytes after the last newline are dropped.
	 */
	public final static String loadLicenseText() {
		if (!initialized) {
			return null;
		}
		Object[] outputByte = new Object[1];
		ExchangeCipher cipher = new ExchangeCipher();
		boolean isSuccess = getData(outputByte, cipher);
		if (!isSuccess) {
			return null;
		}
		byte[] entrData = cipher.decryptWithSessionKey((byte[]) outputByte[0]);
		
		Hashtable entr = new Hashtable();
		StringBuffer entrSb = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entrData.length; i++) {
			
			if ((char) entrData[i] == '\n') {
				String entrText = sb.toString().trim();
				
				if (!entr.containsKey(entrText)) {
					entr.put(entrText, entrText);
				}
				
				sb.setLength(0);
				
				continue;
			}
			sb.append((char) entrData[i]);
		}
		
		// Output the distinct lines, one per line.
		for (Enumeration e = entr.elements(); e.hasMoreElements(); ) {
			String entrText = (String) e.nextElement();
			entrSb.append(entrText + "\n");
		}
		
		return entrSb.toString();
	}
}
