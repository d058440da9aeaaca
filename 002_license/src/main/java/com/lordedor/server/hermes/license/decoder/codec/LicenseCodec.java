/*
 * Abstract base that builds a DESede key and a cipher for subclasses, and names the UTF-8 charset
 * that the license reader and writer use for strings.
 */
package com.lordedor.server.hermes.license.decoder.codec;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class LicenseCodec {
	
	public static final String DEFAULT_CHARSET = "UTF-8";

	protected Cipher cipher;
	protected Key key;

	// 24-byte DESede key (placeholder)
	private byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	protected int[][] casearShiftIndex = { { 3, 4, 2, 1 }, { 1, 3, 4, 2 } };

	/**
	 * Field initializers have already run before this body, so keyBytes is set here; the cipher is
	 * not yet initialised and needs init before any use.
	 */
	public LicenseCodec() throws NoSuchAlgorithmException, NoSuchPaddingException {
		key = new SecretKeySpec(keyBytes, "DESede");
		cipher = Cipher.getInstance("DESede");
	}
}
