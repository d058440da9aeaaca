/*
 * Compares the product name given to the constructor with the "product.name" license parameter,
 * ignoring case, and skips the check when the expected name is null. setLicense has to run first,
 * since a null licensed name fails the check. isValid turns the exception thrown by validate into
 * false.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

public class LicenseProductValidator implements ILicenseValidator {

    private String productName;
    private String licensedName;

    public LicenseProductValidator(String name){
        this.productName = name;
    }

    public boolean isValid() {

        try {

            validate();

            return true;

        } catch (LicenseValidatorException e) {

            return false;
        }

    }

    public void setLicense(ILicense license) {
        this.licensedName = license.getParams().getValue("product.name");
    }

    /**
     * A missing parameter and a mismatch both throw code 3051100; in the missing case the message
     * ends in "(null)".
     */
    public void validate() throws LicenseValidatorException {
        /*
         * Only checked when an expected product name is set.
         */
        if (productName != null) {
            /*
             * The value of the product name in the license file should not be null.
             */
            if (licensedName == null
                    || !productName.equalsIgnoreCase(licensedName))
                throw new LicenseValidatorException(3051100, "Invalid product.(" 
                        + licensedName + ")");
        }
        
    }

    /**
     * Always empty; the reason is carried only by the exception thrown from validate.
     */
    public String getCause() {
        StringBuilder b = new StringBuilder();
        return b.toString();
    }
}
