/*
 * Compares the processor count the JVM reports against a limit read from the license. A missing,
 * non-numeric or non-positive limit turns the check off. validate wraps isValid and adds the
 * getCause text to the exception.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import org.apache.commons.lang.math.NumberUtils;

public class LicenseCpuValidator implements ILicenseValidator {

  private int cpuLimit;
  
  @Override
  public boolean isValid() {
    // Equal counts pass: a limit of 8 is valid on an 8-processor machine and fails on one with 16.
    if(cpuLimit > 0) {
      int curr = Runtime.getRuntime().availableProcessors();
      if(cpuLimit < curr) {
        return false; 
      } else {
        return true;
      }
    } else {
      return true;
    }
  }

  @Override
  public void setLicense(ILicense license) {
    // NumberUtils.toInt yields -1 for a null or non-numeric value, which isValid treats as no
    // limit.
    cpuLimit = NumberUtils.toInt(license.getParams().getValue("contraint.cpu"), -1);
  }

  @Override
  public void validate() throws LicenseValidatorException {
    if(!isValid()) {
      throw new LicenseValidatorException(3050300, "Total number of processors for this system exceed the limit : " + getCause());
    }
  }

  @Override
  public String getCause() {
    StringBuilder cause = new StringBuilder();
    // The current count is read again here, so the message shows the value at the moment getCause
    // is called.
    cause.append("License cpu count=[").append(cpuLimit).append("] ");
    cause.append("Current cpu count=[").append(Runtime.getRuntime().availableProcessors()).append("]");
    return cause.toString();
  }

}
