/*
 * Mutable, HashMap-backed license infos. The decoder fills it through setValue with raw keys, and
 * the named setters each write one fixed key constant. Readers use getValue and getKeys. copy
 * gives an independent map with the same entries, and checkRequiredParameters validates the
 * required keys.
 */
package com.lordedor.server.hermes.license.decoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LicenseInfos implements ILicenseInfos {

    private Map<String, String> values;

    public LicenseInfos() {
        this.values = new HashMap<>();
    }

    /**
     * Any key is accepted, and putting an existing key replaces its value.
     */
    public void setValue(String key, String value) {
        this.values.put(key, value);
    }

    public void licenseID(String value) {
        this.values.put(LICENSE_ID, value);
    }

    public void licenseType(String value) {
        this.values.put(LICENSE_TYPE, value);
    }

    public void licenseVersion(String value) {
        this.values.put(LICENSE_VERSION, value);
    }

    public void licenseCopyright(String value) {
        this.values.put(LICENSE_COPYRIGHT, value);
    }

    public void dateIssued(String value) {
        this.values.put(DATE_ISSUED, value);
    }

    public void dateExpired(String value) {
        this.values.put(DATE_EXPIRED, value);
    }

    public void transactionDay(String value) {
        this.values.put(TRANSACTION_DAY, value);
    }
    public void transactionMonth(String value) {
        this.values.put(TRANSACTION_MONTH, value);
    }
    public void transactionYear(String value) {
        this.values.put(TRANSACTION_YEAR, value);
    }

    public void constraintCPU(String value) {
        this.values.put(CONSTRAINT_CPU, value);
    }

    public void contraintIP(String value) {
        this.values.put(CONSTRAINT_IP, value);
    }

    public void constraintMAC(String value) {
        this.values.put(CONSTRAINT_MAC, value);
    }

    public void constraintFilter(String value) {
        this.values.put(CONSTRAINT_FILTER, value);
    }

    public void constraintRequest(String value) {
        this.values.put(CONSTRAINT_REQUEST, value);
    }

    public void constraintFunction(String value) {
        this.values.put(CONSTRAINT_FUNCTION, value);
    }

    public void constraintOutput(String value) {
        this.values.put(CONSTRAINT_OUTPUT, value);
    }

    public void productName(String value) {
        this.values.put(PRODUCT_NAME, value);
    }

    public void productType(String value) {
        this.values.put(PRODUCT_TYPE, value);
    }

    public void productVersion(String value) {
        this.values.put(PRODUCT_VERSION, value);
    }

    public void productKey(String value) { this.values.put(PRODUCT_KEY, value);}

    public void userName(String value) {
        this.values.put(USER_NAME, value);
    }

    public void companyName(String value) {
        this.values.put(COMPANY_NAME, value);
    }
    public void businessNumber(String value) {
        this.values.put(COMPANY_BUSINESS_NUMBER, value);
    }
    
    public void clientType(String value) {
        this.values.put(CLIENT_TYPE, value);
    }

    /**
     * Returns false at the first required key that is absent or maps to an empty string. For
     * example, a map lacking only user.name fails. Whitespace-only values pass because only the
     * length is checked.
     */
    public boolean checkRequiredParameters() {
        for (String parameter : REQUIRED_PARAMETERS) {
            String value;
            if ((value = getValue(parameter)) == null || value.length() == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getValue(String key) {
        return this.values.get(key);
    }

    @Override
    public Set<String> getKeys() {
        // Returns the map's live key view: later setValue calls show up in it, and removing
        // through it removes entries from this object.
        return this.values.keySet();
    }

    @Override
    public ILicenseInfos copy() {
        // The new map is separate, so later setValue calls on either object leave the other
        // unchanged. The immutable String values themselves are shared.
        LicenseInfos fc = new LicenseInfos();

        fc.values.putAll(this.values);
        return fc;
    }

    @Override
    public String toString() {
        // Lists entries in HashMap iteration order, which is not insertion order.
        return this.values.toString();
    }
}
