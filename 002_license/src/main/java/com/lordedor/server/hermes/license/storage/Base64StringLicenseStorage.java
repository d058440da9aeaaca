/*
 * Holds a license either as a Base64 string given at construction or as a file to write one to.
 * Reading decodes that string to UTF-8 text and builds a LicenseInformation from it. Writing
 * Base64-encodes the license code and stores the result as the whole file.
 */
package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseInformation;
import com.lordedor.server.hermes.license.decoder.LicenseException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

public class Base64StringLicenseStorage implements ILicenseStorage {

	private final File file;
	private final String licenseString;

	public Base64StringLicenseStorage(String inputString, File file) {
		this.file = file;
		this.licenseString = inputString;
	}
	
	public ILicense read() throws LicenseException, IOException {
		return read(licenseString);
	}
	
	public void write(ILicense license) throws IOException {
		write(file, license);
	}
	
	protected ILicense read(String str) throws IOException, LicenseException {
		LicenseInformation licenseInfo;

		// The input is Base64 text, and the decoded bytes are taken as UTF-8; e.g. "YWJj" becomes
		// "abc".
		String key = new String(Base64.decodeBase64(str.getBytes("UTF-8")), "UTF-8");
		licenseInfo = new LicenseInformation(key);
		return licenseInfo;
	}
	
	protected void write(File file, ILicense license) throws IOException {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			String licenseCode = license.getLicenseCode();
			String enStr = new String(Base64.encodeBase64(licenseCode.getBytes()), "UTF-8");
			// The encoded string is also echoed to standard output between the two marker lines.
			System.out.println("String Key ==>");
			System.out.println(enStr);
			System.out.println("String Key <==");
			writer.write(enStr);
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

}
