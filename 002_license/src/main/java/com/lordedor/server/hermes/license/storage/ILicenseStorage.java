package com.lordedor.server.hermes.license.storage;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.decoder.LicenseException;

import java.io.IOException;

/**
 * 라이센스 파일을 읽고 쓰는 모듈
 * 
 */
public interface ILicenseStorage {

	/**
	 * 라이센스를 읽습니다.
	 * @return
	 * @throws LicenseException
	 * @throws IOException
	 */
	ILicense read() throws IOException, LicenseException;
	
	/**
	 * 라이센스를 씁니다.
	 * @param license
	 * @throws IOException
	 */
	void write(ILicense license) throws IOException;
}
