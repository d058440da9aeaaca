/*
 * Persists a transaction in a gzip-compressed file. Transaction.serialize supplies the bytes,
 * which are written as one length-prefixed block, and reading reverses this with
 * Transaction.deserialize. The layout matches FileLicenseStorage except that raw bytes replace a
 * string.
 */
package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ITransaction;
import com.lordedor.server.hermes.license.Transaction;
import com.lordedor.server.hermes.license.decoder.LicenseException;
import com.lordedor.server.hermes.license.decoder.io.LicenseDataReader;
import com.lordedor.server.hermes.license.decoder.io.LicenseDataWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileTransactionStorage implements ITransactionStorage {

	private final File file;

	public FileTransactionStorage(File file) {
		this.file = file;
	}

	public ITransaction read() throws LicenseException, IOException {
		return read(file);
	}

	public void write(ITransaction tran) throws IOException {
		write(file, tran);
	}

	protected ITransaction read(File file) throws IOException, LicenseException {
		ITransaction tran;
		LicenseDataReader reader = null;

		try {
			InputStream in = new FileInputStream(file);
			// An empty file gives a buffer size of 0, which GZIPInputStream rejects.
			GZIPInputStream gzIn = new GZIPInputStream(in, (int) file.length());
			reader = new LicenseDataReader(gzIn);

			// The two-byte prefix read first gives the payload size, from 0 to 65535 bytes.
			byte[] info = reader.readBytes();
			tran = Transaction.deserialize(info);
		} finally {
			if (reader != null)
				reader.closeQuietly();
		}
		return tran;
	}

	protected static void write(File file, ITransaction tran) throws IOException {
		LicenseDataWriter writer = null;
		try {
			OutputStream out = new FileOutputStream(file);
			GZIPOutputStream gzOut = new GZIPOutputStream(out);
			writer = new LicenseDataWriter(gzOut);

			writer.writeBytes(Transaction.serialize(tran));

			// Closing, not this flush, finishes the gzip stream, so the file holds a valid trailer
			// only after closeQuietly returns.
			writer.flush();
		} finally {
			if (writer != null)
				writer.closeQuietly();
		}
	}
}
