/*
 * Uses a license code held as plain text. Reading wraps the string given at construction in a
 * LicenseInformation, and writing replaces the file's contents with the license code. Unlike
 * Base64StringLicenseStorage, no encoding is applied either way.
 */
package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseInformation;
import com.lordedor.server.hermes.license.decoder.LicenseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StringLicenseStorage implements ILicenseStorage {

	private final File file;
	private final String licenseString;

	public StringLicenseStorage(String licenseString, File file) {
		this.file = file;
		this.licenseString = licenseString;
	}

	public ILicense read() throws LicenseException, IOException {
		return read(licenseString);
	}

	public void write(ILicense license) throws IOException {
		write(file, license);
	}

	protected ILicense read(String str) throws IOException, LicenseException {
		LicenseInformation licenseInfo;

		licenseInfo = new LicenseInformation(str);
		return licenseInfo;
	}

	protected void write(File file, ILicense license) throws IOException {
		FileWriter writer = null;
		try {
			// FileWriter truncates an existing file, so the file ends up holding only this code,
			// written in the platform default charset.
			writer = new FileWriter(file);
			writer.write(license.getLicenseCode());
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

}
