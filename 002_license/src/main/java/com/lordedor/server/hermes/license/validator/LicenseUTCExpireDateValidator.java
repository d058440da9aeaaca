/*
 * Treats the license as expired once the current time reaches the "date.expired" parameter, read
 * as yyyyMMdd at midnight UTC. isValid fails when that moment has passed or the value cannot be
 * parsed. validate turns a failure into an exception with code 3050100 and text from getCause.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LicenseUTCExpireDateValidator implements ILicenseValidator {

    protected static final String DATE_FORMAT = "yyyyMMdd";//$NON-NLS-1$
    private String expireDate = ""; //$NON-NLS-1$

    /**
     * A new formatter is built on each call, and its zone is set to UTC, so a value is read as
     * 00:00 UTC of that day. The license therefore lapses at the start of the named day, not at
     * its end.
     */
    private static java.util.Date parseDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            // unparsable date: reported as null
        }

        return null;
    }

    public boolean isValid() {
        long nowDateTime = new Date().getTime();

        java.util.Date expireDate = parseDate(this.expireDate);

        if (expireDate != null) {
            // Equality already counts as expired, since the test uses >=.
            if (nowDateTime >= parseDate(this.expireDate).getTime()) {
                return false;
            }

            return true;
        }

        // A missing or unparsable date fails rather than passing.
        System.err.println("Do not parse time check!");

        return false;
    }

    public void setLicense(ILicense license) {
        this.expireDate = license.getParams().getValue("date.expired");
    }

    public void validate() throws LicenseValidatorException {
        if (!isValid()) {
            throw new LicenseValidatorException(3050100, "License has been expired : " + getCause());
        }
    }

    public String getCause() {
        StringBuilder builder = new StringBuilder();
        builder.append("License expiration date=[");
        builder.append(this.expireDate).append("] ");

        Calendar calendar = Calendar.getInstance();
        // Packs the local date into a yyyyMMdd-style number as day + (month + 1) * 100 + year *
        // 10000; for day 5 of March, month index 2, this gives year * 10000 + 305. It uses the
        // default time zone, not UTC.
        int today = calendar.get(Calendar.DAY_OF_MONTH) + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.YEAR) * 10000;
        builder.append("Current date=[");
        builder.append(today).append("]");

        return builder.toString();
    }
}
