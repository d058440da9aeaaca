package com.lordedor.server.hermes.license;

import com.lordedor.server.hermes.license.decoder.ILicenseInfos;

/**
 * 라이센스 정보를 인터페이스화한것.
 *
 */
public interface ILicense{

	/**
	 * 원본 라이센스코드 데이터를 리턴한다.
	 * @return
	 */
	public String getLicenseCode();
	
	/**
	 * 디코딩된 라이센스 정보를 리턴한다.
	 * @return
	 */
	public ILicenseInfos getParams();
	
	/**
	 * 라이센스 객체를 복사한다.
	 * @return
	 */
	public ILicense copy();
}
