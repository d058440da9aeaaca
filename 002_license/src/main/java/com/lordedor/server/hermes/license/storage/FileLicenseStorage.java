/*
 * Stores a license code in a gzip-compressed file as a single length-prefixed UTF-8 string. It
 * writes with LicenseDataWriter and reads back with LicenseDataReader, then wraps the result in a
 * LicenseInformation.
 */
package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseInformation;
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

public class FileLicenseStorage implements ILicenseStorage {

	private final File file;

	public FileLicenseStorage(File file) {
		this.file = file;
	}

	public ILicense read() throws LicenseException, IOException {
		return read(file);
	}

	public void write(ILicense license) throws IOException {
		write(file, license);
	}

	protected ILicense read(File file) throws IOException, LicenseException {
		LicenseInformation licenseInfo;
		LicenseDataReader reader = null;

		try {
			InputStream in = new FileInputStream(file);
			// The file size is used only as the inflater buffer size; an empty file gives 0, which
			// GZIPInputStream rejects with IllegalArgumentException.
			GZIPInputStream gzIn = new GZIPInputStream(in, (int) file.length());
			reader = new LicenseDataReader(gzIn);

			String keyString = reader.readString();

			licenseInfo = new LicenseInformation(keyString);
		} finally {
			// Closing the reader closes the gzip stream and the file stream beneath it.
			if (reader != null)
				reader.closeQuietly();
		}
		return licenseInfo;
	}

	protected void write(File file, ILicense license) throws IOException {
		LicenseDataWriter writer = null;
		try {
			OutputStream out = new FileOutputStream(file);
			GZIPOutputStream gzOut = new GZIPOutputStream(out);
			writer = new LicenseDataWriter(gzOut);

			String licenseCode = license.getLicenseCode();
			writer.writeString(licenseCode);

			// Flushing does not finish the gzip stream. Closing below writes its trailer, so the
			// file is complete only after closeQuietly, and errors there are not reported.
			writer.flush();
		} finally {
			if (writer != null)
				writer.closeQuietly();
		}
	}
}
