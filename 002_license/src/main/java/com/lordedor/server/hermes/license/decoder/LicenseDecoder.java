/*
 * Reverses the license encoding and returns the result as a LicenseInfos. The string is trimmed,
 * and each character is shifted back by offsets from the inherited casearShiftIndex table. The
 * result is then Base64-decoded, decrypted with the inherited cipher and key, gunzipped, and read
 * as alternating key and value strings. decode runs these steps in that order, and decrypt
 * re-initialises the shared cipher on every call before using it.
 */
package com.lordedor.server.hermes.license.decoder;

import com.lordedor.server.hermes.license.decoder.codec.LicenseCodec;
import com.lordedor.server.hermes.license.decoder.io.LicenseDataReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;

public class LicenseDecoder extends LicenseCodec implements ILicenseDecoder {

    public LicenseDecoder() throws IOException, ClassNotFoundException, GeneralSecurityException {
    }

    @Override
    public ILicenseInfos decode(String _license) throws IOException, GeneralSecurityException {
        // A null license yields null rather than an exception, so callers must handle a null
        // result.
        if (null == _license) {
            return null;
        }

        byte[] enc = decrypt(_license.trim());

        // The second argument is the GZIP buffer size, set to the compressed byte count.
        LicenseDataReader reader = new LicenseDataReader(new GZIPInputStream(new ByteArrayInputStream(enc), enc.length));
        ILicenseInfos fc = readInfos(reader);

        reader.closeQuietly();
        return fc;
    }
    
    private static ILicenseInfos readInfos(LicenseDataReader reader) throws IOException {
        LicenseInfos fc = new LicenseInfos();
        // Each entry is two consecutive strings, a key followed by its value. An EOFException
        // partway through a pair ends the loop, which keeps the entries read so far and drops the
        // incomplete pair. Because setValue replaces existing keys, a key that repeats keeps its
        // last value.
        while (reader.isAvailable()) {
            try {
                fc.setValue(reader.readString(), reader.readString());
            } catch (EOFException e) {
                break;
            }
        }
        return fc;
    }

    private byte[] decrypt(String code) throws
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException,
            IllegalArgumentException {
        // The cipher is shared instance state, so it is put back into decrypt mode with the key on
        // each call.
        cipher.init(Cipher.DECRYPT_MODE, key);

        // Row 1 of the table supplies the four offsets used below.
        int index = 1;
        int first = casearShiftIndex[index][0];
        int second = casearShiftIndex[index][1];
        int third = casearShiftIndex[index][2];
        int fourth = casearShiftIndex[index][3];

        int base = first;
        boolean isOdd0 = true;
        boolean isOdd1 = true;

        // Undo the shift: even and odd positions each alternate between two offsets
        char[] chars = new char[code.length()];
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Positions 0, 2 and 4 get -first, +second and -first, while positions 1, 3 and 5 get
            // +third, -fourth and +third.
            if (i % 2 == 0) {
                if (isOdd0) {
                    // A compound assignment on a char narrows back to 16 bits, so results wrap
                    // modulo 65536 instead of going negative.
                    c -= base;
                } else {
                    c += second;
                }
                isOdd0 = !isOdd0;
            } else {
                if (isOdd1) {
                    c += third;
                } else {
                    c -= fourth;
                }
                isOdd1 = !isOdd1;
            }
            chars[i] = c;
        }

        byte[] base64 = null;
        String encodedText = new String(chars);
        try {
			base64 = Base64.decodeBase64(encodedText.getBytes("UTF-8"));
		} catch (Exception e) {
		}

        // When the bytes do not match the key, this throws BadPaddingException or
        // IllegalBlockSizeException. Both are GeneralSecurityExceptions, which decode passes on.
        byte[] decrypt = cipher.doFinal(base64);
        return decrypt;
    }
}
