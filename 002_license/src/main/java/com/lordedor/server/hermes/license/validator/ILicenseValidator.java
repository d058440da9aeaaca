/*
 * Contract for a single license check: setLicense supplies the license parameters first, then
 * isValid answers and validate throws LicenseValidatorException on failure.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

public interface ILicenseValidator {
  public boolean isValid();

  public void setLicense(ILicense license);

  public void validate() throws LicenseValidatorException;
  
  public String getCause();
}
