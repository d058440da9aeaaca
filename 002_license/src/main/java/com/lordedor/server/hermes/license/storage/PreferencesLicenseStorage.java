/*
 * Keeps a license code in the user Preferences tree, AES-encrypted under a fixed entry key. The
 * constructor prepares the cipher and key and opens the node. Read syncs the node, decrypts the
 * stored bytes and builds a LicenseInformation, while write encrypts the code and flushes it.
 * Encrypt and decrypt share one Cipher and lock on it, so each init stays paired with its doFinal.
 */
package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseInformation;
import com.lordedor.server.hermes.license.decoder.LicenseException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PreferencesLicenseStorage implements ILicenseStorage {

	public static final String DEFAULT_NODENAME = "/com/thinkfree/sphere";

	private Preferences preferences = null;

	private Cipher cipher = null;
	private Key key = null;

	// 16-byte AES key (placeholder)
	private final static byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public PreferencesLicenseStorage() {
		this(DEFAULT_NODENAME);
	}

	public PreferencesLicenseStorage(String nodeName) {
		// A failure here leaves cipher or key null; read and write check for that and throw
		// IOException instead.
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			key = new SecretKeySpec(keyBytes, "AES");
		} catch (GeneralSecurityException gse) {
		}
		preferences = Preferences.userRoot().node(nodeName);
	}

	public ILicense read() throws IOException, LicenseException {
		if (cipher == null || key == null) {
			throw new IOException("decryption fail.");
		}
		String dbKey = "2";
		try {
			// Syncing first picks up values stored by other processes or instances since the node
			// was opened.
			preferences.sync();
			byte[] encodedBytes = preferences.getByteArray(dbKey, null);
			// A missing entry passes null to the String constructor, which throws. The catch below
			// turns that, like any decrypt failure, into an IOException.
			String temp = new String(encodedBytes != null ? decrypt(encodedBytes) : null);
			return new LicenseInformation(temp);
		} catch (Exception e) {
			throw new IOException("failed to read a license info from preferences.", e);
		}
	}

	public void write(ILicense license) throws IOException {
		if (cipher == null || key == null) {
			throw new IOException("encryption fail.");
		}
		String dbKey = "2";

		String code = license.getLicenseCode();
		try {
			preferences.putByteArray(dbKey, encrypt(code.getBytes()));
			preferences.flush();
		} catch (Exception e) {
			throw new IOException("failed to store a license info to preferences.", e);
		}
	}

	private byte[] encrypt(byte[] input) throws GeneralSecurityException {
		synchronized (cipher) {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(input);
		}
	}

	private byte[] decrypt(byte[] input) throws GeneralSecurityException {
		synchronized (cipher) {
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(input);
		}
	}
}
