package com.lordedor.server.hermes.license;

import com.lordedor.server.hermes.license.decoder.ILicenseInfos;
import com.lordedor.server.hermes.license.decoder.LicenseDecoder;
import com.lordedor.server.hermes.license.decoder.LicenseException;

/**
 * 라이센스 관련 유틸리티 클래스
 * 
 */
public class LicenseUtils {

	/**
	 * { @link LicenseException }을 { @link LicenseValidatorException }으로 래핑하는 메소드.
	 * 
	 * @param licenseException
	 * @throws LicenseValidatorException
	 */
	public static final void wrapAndThrow(LicenseException licenseException)
			throws LicenseValidatorException {

		// Type 1 maps to expired, type 2 to transaction limit, and types 3 and 9 to the general
		// license error. Any other type returns without throwing, so callers cannot assume this
		// method always throws.
		switch (licenseException.getType()) {
		case 1:
			throw new LicenseValidatorException(
					LicenseValidatorException.LICENSE_EXPIRED_ERROR,
					licenseException.getMessage(), licenseException);
		case 2:
			throw new LicenseValidatorException(
					LicenseValidatorException.LICENSE_TRANSACTION_LIMIT_ERROR,
					licenseException.getMessage(), licenseException);
		case 3:
		case 9:
			throw new LicenseValidatorException(
					LicenseValidatorException.LICENSE_ERROR,
					licenseException.getMessage(), licenseException);
		default:
			break;
		}
	}

	/**
	 * 라이센스 코드에서 라이센스 정보를 디코딩하는 작업
	 * 
	 * 
	 * @param licenseCode
	 *            라이센스 코드
	 * @return 디코딩된 정보
	 * @throws LicenseException
	 */
	public static final ILicenseInfos createLicenseParameters(String licenseCode)
			throws LicenseException {
		LicenseDecoder decoder = null;
		
		try{
			decoder = new LicenseDecoder();
			return decoder.decode(licenseCode);
		}catch(Exception e){
			// Every decoding failure, including runtime exceptions, becomes type 9, which
			// wrapAndThrow maps to LICENSE_ERROR.
			throw new LicenseException("License code is not valid", 9, e);
		}
	}
}
