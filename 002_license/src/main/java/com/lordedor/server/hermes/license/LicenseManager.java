package com.lordedor.server.hermes.license;

import com.lordedor.server.hermes.license.decoder.LicenseException;
import com.lordedor.server.hermes.license.storage.FileLicenseStorage;
import com.lordedor.server.hermes.license.storage.ILicenseStorage;
import com.lordedor.server.hermes.license.storage.StringLicenseStorage;
import com.lordedor.server.hermes.license.validator.ILicenseValidator;
import com.lordedor.server.hermes.license.validator.LicenseExpirationValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 라이센스 매니저
 *
 */
public class LicenseManager{

	/**
	 * 라이센스 매니저를 구한다. 스토리지와 인식기 없이 생성된다.
	 * @return
	 */
	public static LicenseManager getInstance(){
		return new LicenseManager();
	}
	/**
	 * 라이센스 매니저를 구한다.
	 * 파일 스토리지와 인식기를 등록한다.
	 * @param file
	 * @param expirationValidate
	 * @return
	 */
	public static LicenseManager getInstance(File file, boolean expirationValidate){
		LicenseManager instance = new LicenseManager();
		// Index 0 puts this storage first, so load reads it first and save writes it first.
		instance.addStorage(0, new FileLicenseStorage(file));
		if(expirationValidate){
			// Index 0 makes the expiration check run before any validator added earlier.
			instance.addValidator(0, new LicenseExpirationValidator());
		}
		return instance; 
	}
	/**
	 * 라이센스 매니저를 구한다.
	 * 스트링 스토리지와 파일스토리지를 등록한다. 
	 * @param licenseCode 직접 입력하는 라이센스 코드
	 * @param file
	 * @param expirationValidate
	 * @return
	 */
	public static LicenseManager getInstance(String licenseCode, File file, boolean expirationValidate){
		LicenseManager instance = new LicenseManager();
		instance.addStorage(0, new StringLicenseStorage(licenseCode, file));
		if(expirationValidate){
			instance.addValidator(0, new LicenseExpirationValidator());
		}
		return instance; 
	}

	private Log log = LogFactory.getLog(LicenseManager.class);
	private List<ILicenseStorage> storages = new ArrayList<ILicenseStorage>();
	private List<ILicenseValidator> validators = new ArrayList<ILicenseValidator>();
	private ILicense license;
	
	/**
	 * 현재 등록된 스토리지, 인식기를 삭제한다.
	 */
	public void clear(){
		storages.clear();
		validators.clear();
	}

	/**
	 * 인식기를 등록한다.
	 * @param validator
	 * @return
	 */
	public boolean addValidator(ILicenseValidator validator){
		return validators.add(validator);
	}
	/**
	 * 인식기를 등록한다.
	 * @param index 등록순서
	 * @param validator
	 */
	public void addValidator(int index,ILicenseValidator validator){
		validators.add(index, validator);
	}
	/**
	 * 스토리지를 등록한다.
	 * 
	 * @param storage
	 */
	public boolean addStorage(ILicenseStorage storage){
		return this.storages.add(storage);
	}
	/**
	 * 스토리지를 등록한다.
	 * @param index 등록순서
	 * @param storage
	 */
	public void addStorage(int index, ILicenseStorage storage){
		this.storages.add(index, storage);
	}
	
	/**
	 * 라이센스 코드를 주입하는 작업을 수행한다.
	 * 스토리지에 저장된다.
	 * 
	 * @param licenseCode
	 * @throws LicenseValidatorException
	 */
	public void install(String licenseCode) throws LicenseValidatorException{
		ILicense licenseInfo = null;
		try{
			licenseInfo = new LicenseInformation(licenseCode);
		}catch(LicenseException e){
			// An undecodable code leaves the current license, the validators and the storages
			// untouched.
			throw new LicenseValidatorException(LicenseValidatorException.LICENSE_ERROR, "license is not valid.");
		}
		// The license has to be applied before saving, because save writes the license field
		// rather than the argument.
		applyLicense(licenseInfo);
		save();
	}
	
	/**
	 * 라이센스 정보를 반영한다.
	 * @param licenseinfo
	 */
	private void applyLicense(ILicense licenseinfo){
		this.license = licenseinfo;
		// A null license is stored, but the validators keep whatever license they were given
		// before.
		if(this.license != null){
			for(ILicenseValidator v : validators){
				v.setLicense(licenseinfo);
			}
		}
	}
	
	/**
	 * 스토리지에 업데이트된 라이센스 정보를 저장한다.
	 */
	public void save(){
		if(license == null)
			return;
		// Locks on the license object so concurrent saves of it do not interleave. An IOException
		// from one storage is logged and the remaining storages are still written.
		synchronized(license){
			for(ILicenseStorage storage : storages){
				try {
					storage.write(license);
				} catch (IOException e) {
					log.warn(e.toString());
				}
			}
		}
	}

	/**
	 * 스토리지로 부터 라이센스를 읽어들이고, 반영한다.
	 * 
	 */
	public void load(){
		// The first storage that returns a non-null license wins. Exceptions are logged and the
		// next storage is tried. If none returns a license, the current one stays.
		for(ILicenseStorage storage : storages){
			try {
				ILicense license = storage.read();
				if(license != null){
					applyLicense(license);
					break;
				}
			} catch (Exception e) {
				log.warn(e.toString());
			}
		}
	}
	
	/**
	 * 라이센스를 인식기별로 처리한다.
	 * @throws LicenseValidatorException
	 */
	public void validate() throws LicenseValidatorException{
		if(this.license == null)
			throw new LicenseValidatorException(LicenseValidatorException.LICENSE_ERROR, "There is no license information.");
		
		for(ILicenseValidator validator : validators){
			try{
				validator.validate();
			}catch(LicenseValidatorException e){
				// For license type "AMI", an expiration failure is skipped and the next validator
				// runs. A failure from any other validator is rethrown.
				if(this.license.getParams().getValue("license.type").equals("AMI")){
					if(validator instanceof LicenseExpirationValidator){
						continue;
					}else{
						throw e;
					}	
				}else{
					throw e;
				}
			}
		}
	}
	
	/**
	 * 라이센스가 유효한지 여부를 리턴한다. 
	 * @return
	 */
	public boolean isValid(){
		// Only LicenseValidatorException maps to false. Any other runtime exception propagates to
		// the caller.
		try{
			validate();
		}catch(LicenseValidatorException e){
			return false;
		}
		return true;
	}

	/**
	 * 현재 로딩되어 있는 라이센스 정보를 리턴한다.
	 * @return
	 */
	public ILicense getLicense() {
		return license;
	}
	
}
