/*
 * Writes license data to a wrapped stream in the layout the license reader expects: a two-byte
 * big-endian length before each string or byte array, and longs as eight big-endian bytes.
 * writeLicenseParameters emits each key of an ILicenseInfos followed by its value as consecutive
 * strings.
 */
package com.lordedor.server.hermes.license.decoder.io;

import com.lordedor.server.hermes.license.decoder.ILicenseInfos;
import com.lordedor.server.hermes.license.decoder.codec.LicenseCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

public class LicenseDataWriter {

	private OutputStream out;

	public LicenseDataWriter(OutputStream out) {
		this.out = out;
	}

	public void writeLicenseParameters(ILicenseInfos info) throws IOException {
		Set<String> keys = info.getKeys();
		for (String key : keys) {
			writeParameter(key, info.getValue(key));
		}
	}

	protected void writeParameter(String key, String value) throws IOException {
		writeString(key);
		writeString(value);

	}

	public void writeString(String value) throws IOException {
		// Null is rejected because the format has no way to tell it apart from an empty string,
		// which is written as length 0 alone.
		if (value == null)
			throw new IOException("null value");

		byte[] bytes = value.getBytes(LicenseCodec.DEFAULT_CHARSET);
		int length = bytes.length;

		writeLength(length);
		if (length > 0)
			out.write(bytes);
	}

	private void writeLength(int length) throws IOException {
		// Only the low 16 bits survive; e.g. 300 is written as 0x01, 0x2C, and 65536 would come
		// out as 0.
		byte[] meta = new byte[2];
		meta[1] = (byte) length;
		meta[0] = (byte) (length >> 8);
		out.write(meta);
	}

	public void writeBytes(byte[] bytes) throws IOException {
		writeLength(bytes.length);
		out.write(bytes);
	}

	public void writeLong(long value) throws IOException {
		byte[] b = new byte[Long.SIZE / Byte.SIZE];
		b[0] = (byte) (value >>> 56);
		b[1] = (byte) (value >>> 48);
		b[2] = (byte) (value >>> 40);
		b[3] = (byte) (value >>> 32);
		b[4] = (byte) (value >>> 24);
		b[5] = (byte) (value >>> 16);
		b[6] = (byte) (value >>> 8);
		b[7] = (byte) value;
		out.write(b);
	}

	public void write(byte[] buff) throws IOException {
		out.write(buff);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	public void closeQuietly() {
		try {
			out.close();
		} catch (Exception e) {
			/* ignored */
		}
	}
}
