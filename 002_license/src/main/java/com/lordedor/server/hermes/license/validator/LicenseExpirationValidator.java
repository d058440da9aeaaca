/*
 * Compares today's local date, packed as a yyyymmdd integer, with the license's "date.expired"
 * value. A missing, malformed or non-positive value means the license never expires. validate
 * wraps isValid and adds both packed dates to the exception message.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import java.util.Calendar;

import org.apache.commons.lang.math.NumberUtils;

public class LicenseExpirationValidator implements ILicenseValidator {
  /**
   * The -1 default keeps the check off until setLicense supplies a positive value.
   */
  private int expirationDate = -1;

  @Override
  public boolean isValid() {
    if(expirationDate > 0) {
      int today = getToday();
      // The comparison is inclusive: on the expiry day itself the license still passes, and it
      // fails from the next day.
      if(today <= expirationDate) {
        return true; 
      } else {
        return false;
      }
    } else {
      return true;
    }
  }
  
  public int getToday() {
    Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so +1 gives 1 to 12. year*10000 + month*100 + day then orders
    // dates numerically in calendar order.
    int month = c.get(Calendar.MONTH)+1;
    int day = c.get(Calendar.DAY_OF_MONTH);
    return (year*10000) + (month*100) + day;
  }

  @Override
  public void setLicense(ILicense license) {
    // toInt gives -1 for null or non-numeric text, which disables the check.
    expirationDate = NumberUtils.toInt(license.getParams().getValue("date.expired"), -1);
  }

  @Override
  public void validate() throws LicenseValidatorException {
    if(!isValid()) {
      throw new LicenseValidatorException(3050100, "License has been expired : " + getCause());
    }
  }

  @Override
  public String getCause() {
    StringBuilder cause = new StringBuilder();
    cause.append("License expiration date=[").append(expirationDate).append("] ");
    cause.append("Current date=[").append(getToday()).append("]");
    return cause.toString();
  }

}
