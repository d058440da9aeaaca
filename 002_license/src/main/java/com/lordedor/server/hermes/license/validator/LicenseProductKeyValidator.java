/*
 * Compares the product key given to the constructor with the "product.key" license parameter,
 * ignoring case. A null expected key turns the check off. setLicense must run before validate;
 * otherwise licensedKey is null and any non-null expected key fails. isValid only reports whether
 * validate throws.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

public class LicenseProductKeyValidator implements ILicenseValidator {

    private String productKey;
    private String licensedKey;

    public LicenseProductKeyValidator(String key){
        this.productKey = key;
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
        licensedKey = license.getParams().getValue("product.key");
    }
    public void validate() throws LicenseValidatorException {
        // Both failures use code 3051200, and the message shows the expected key rather than the
        // licensed one.
        if(this.productKey != null){
            if(this.licensedKey == null){
                throw new LicenseValidatorException(3051200, 
                        "Invalid product." + "(" + this.productKey + ")");
            }
            
            if(!this.productKey.equalsIgnoreCase(licensedKey))
                throw new LicenseValidatorException(3051200, 
                            "Invalid product." + "(" + this.productKey + ")");
        }
        
    }

    /**
     * Always returns an empty string, so failure detail exists only in the exception message.
     */
    public String getCause() {
        StringBuilder b = new StringBuilder();
        return b.toString();
    }
}
