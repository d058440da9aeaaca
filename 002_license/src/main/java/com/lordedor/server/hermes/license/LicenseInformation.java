/*
 * Holds a license code together with the information decoded from it at construction, so a code
 * that fails to decode never yields an instance.
 */
package com.lordedor.server.hermes.license;

import com.lordedor.server.hermes.license.decoder.ILicenseInfos;
import com.lordedor.server.hermes.license.decoder.LicenseException;

/**
 * 라이센스 정보 클래스
 * 
 */
public class LicenseInformation implements ILicense {

	private String licenseCode;
	private ILicenseInfos params;
	
	public LicenseInformation(String licenseCode) throws LicenseException{
		this.licenseCode = licenseCode;
		this.params = LicenseUtils.createLicenseParameters(licenseCode);
	}

	@Override
	public String getLicenseCode() {
		return licenseCode;
	}

	@Override
	public ILicenseInfos getParams() {
		return params;
	}
	
	@Override
	public ILicense copy(){
		// Copying decodes the stored code again rather than sharing params; if that decode throws
		// LicenseException, null is returned.
		LicenseInformation instance = null;
		try{
			instance = new LicenseInformation(licenseCode);
		}catch(LicenseException e){}
		return instance;
	}

	@Override
	public String toString() {
		return licenseCode;
	}
}
