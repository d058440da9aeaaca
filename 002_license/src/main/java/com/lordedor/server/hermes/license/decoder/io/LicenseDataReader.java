/*
 * Reads big-endian values from a wrapped stream in the layout the license writer produces: strings
 * and byte arrays are a two-byte length followed by that many bytes, and longs are eight bytes.
 * The caller owns the stream's lifetime and ends it with closeQuietly.
 */
package com.lordedor.server.hermes.license.decoder.io;

import com.lordedor.server.hermes.license.decoder.codec.LicenseCodec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LicenseDataReader {

	private InputStream in;

	public LicenseDataReader(InputStream in) {
		this.in = in;
	}

	public void closeQuietly() {
		try {
			in.close();
		} catch (Exception e) {
			/* ignored */
		}
	}

	public boolean isAvailable() throws IOException {
		return in.available() > 0;
	}

	public int available() throws IOException {
		return in.available();
	}

	public int read(byte[] buff) throws IOException {
		return in.read(buff);
	}

	protected int readLength() throws IOException {
		byte[] b = readBytes(2);
		// The masks undo the sign extension of Java bytes; e.g. bytes 0x01, 0x2C give 256 + 44 =
		// 300, so lengths run from 0 to 65535.
		int value = (b[0] << 8 & 0xFF00) + (b[1] & 0xFF);
		return value;
	}

	public byte[] readBytes() throws IOException {
		int length = readLength();
		byte[] value = readBytes(length);
		return value;
	}

	public byte[] readBytes(int length) throws IOException {
		byte[] b = new byte[length];
		int read = 0;

		read = in.read(b, 0, length);
		if (read < length)
			throw new EOFException("need more stream to read value");
		return b;
	}

	public long readLong() throws IOException {
		int size = (Long.SIZE / Byte.SIZE);
		byte[] b = readBytes(size);
		// Each byte is widened and masked before shifting, most significant first, mirroring
		// writeLong.
		long value = ((((long) b[0]) & 0xFF) << 56) + ((((long) b[1]) & 0xFF) << 48) + ((((long) b[2]) & 0xFF) << 40)
				+ ((((long) b[3]) & 0xFF) << 32) + ((((long) b[4]) & 0xFF) << 24) + ((((long) b[5]) & 0xFF) << 16)
				+ ((((long) b[6]) & 0xFF) << 8) + (((long) b[7]) & 0xFF);

		return value;
	}

	public String readString() throws IOException {
		int length = readLength();
		// A zero-length string was written with no payload, so nothing more is read.
		if (length == 0)
			return new String();

		byte[] b = new byte[length];
		int read = 0;

		read = in.read(b);

		if (read < length)
			throw new EOFException();

		String value = new String(b, LicenseCodec.DEFAULT_CHARSET);
		return value;
	}
}
