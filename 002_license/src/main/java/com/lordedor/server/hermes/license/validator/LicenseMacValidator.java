/*
 * Checks whether this host has a network interface whose hardware address matches one listed in
 * the license. setLicense reads a comma-separated list from the license parameters and turns the
 * check on only when that list is non-empty. isValid then compares each local address, written as
 * uppercase hex with no separators, against the trimmed license entries, ignoring case. validate
 * wraps isValid and throws with text built by getCause. Until setLicense turns the check on, every
 * call passes.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseMacValidator implements ILicenseValidator {

    private static final Log LOG = LogFactory.getLog(LicenseMacValidator.class);

    /**
     * Stays false until setLicense finds a non-empty MAC list; while it is false, isValid returns
     * true without reading any interface.
     */
    private boolean enabled = false;
    /**
     * Holds the license entries as split on commas; they are trimmed only when compared, in
     * isValid(String).
     */
    private String[] macs;

    public void setLicense(ILicense license) {
        String macAddress = null;

        // Assigns and tests in one step; a missing or empty parameter falls through and sets
        // enabled to false, so a later license without the key clears an earlier constraint.
        if (!StringUtils.isEmpty(macAddress = license.getParams().getValue("contraint.mac"))) {
            setMacs(macAddress);
            enabled = true;
            return;
        }

        enabled = false;
    }

    /**
     * Passes when any local interface matches any license entry; an IOException while listing
     * interfaces counts as a failure.
     */
    public boolean isValid() {
        if (!enabled) {
            return true;
        }

        try {
            if (!isValid(getMacAddresses())) {
                return false;
            }

            return true;
        } catch (IOException e) {
            // MAC addresses could not be read: treated as not valid
        }

        return false;
    }

    public void validate() throws LicenseValidatorException {
        if (!isValid()) {
            throw new LicenseValidatorException(3050500, 
                    "The license is not valid for this system MAC address : " + getCause());
        }
    }

    public String getCause() {
        StringBuilder builder = new StringBuilder();
        builder.append("License mac address=["); //$NON-NLS-1$

        // Each entry is followed by a space, so entries A and B give "License mac address=[A B ]
        // Current server mac address=[...]".
        for(int i = 0; i < macs.length; i++) {
            builder.append(macs[i]).append(" ");
        }

        try {
            // Shows only the interface bound to the local host address, not every interface that
            // isValid checks; if reading it fails, the text ends without this closing part.
            builder.append("] Current server mac address=[").append(getMacAddress("")).append("]");
        } catch (IOException e) {
            LOG.error("Failed to get MAC address:", e);
        }

        return builder.toString();
    }

    /**
     *	Mac 값이 설정된다.
     *
     * @param macs 설정될 Mac
     **/
    protected void setMacs(String macs) {
        // StringUtils.split drops empty tokens, so "AA,,BB" gives two entries; spaces around an
        // entry are kept here and removed later by trim.
        this.macs = StringUtils.split(macs, ",");
    }

    /**
     *	Mac 값이 일치하는지 여부를 구한다.
     *
     * @param mac Mac
     *
     * @return 일치하면 true, 그렇지 않으면 false
     */
    public boolean isValid(String mac) {
        // Only the license side is trimmed, so the argument must already be bare hex;
        // "0a1b2c3d4e5f" matches the entry " 0A1B2C3D4E5F ".
        for(String aMac : this.macs) {
            if (aMac.trim().equalsIgnoreCase(mac)) {
                return true;
            }
        }

        return false;
    }

    /**
     *	Mac 값이 일치하는지 여부를 구한다.
     *
     * @param mac Mac
     *
     * @return 일치하면 true, 그렇지 않으면 false
     */
    public boolean isValid(String mac[]) {
        // Returns at the first match; an empty array gives false.
        for(String aMac : mac) {
            if (isValid(aMac)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Formats the interface behind InetAddress.getLocalHost; delim is never used, so the result
     * has no separators and is empty when no interface or hardware address is found.
     */
    public static String getMacAddress(String delim) throws IOException {
        StringBuffer addressBuffer = new StringBuffer();

        InetAddress addr = InetAddress.getLocalHost();
        NetworkInterface network = NetworkInterface.getByInetAddress(addr);

        if(network != null) {
            byte[]  rawMac = network.getHardwareAddress();
            if(rawMac != null) {
                for (int i = 0; i < rawMac.length; i++) {
                    // %02X on a signed byte gives two uppercase hex digits, so the byte -1 becomes
                    // "FF".
                    addressBuffer.append(String.format("%02X", rawMac[i]));
                }
            }
        }

        return addressBuffer.toString();
    }

    public static final String[] getMacAddresses()  throws IOException {
        List<String> macs = new ArrayList<String>();
        // Interfaces whose getHardwareAddress returns null are skipped, so the array can be
        // shorter than the interface list.
        for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces(); nets.hasMoreElements();) {
            NetworkInterface network = nets.nextElement();
            byte[] macAddress = network.getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            if (macAddress != null) {
                for (int index = 0; index < macAddress.length; ++index) {
                    buffer.append(String.format("%02X", macAddress[index]));
                }

                macs.add(buffer.toString());
            }
        }

        return macs.toArray(new String[macs.size()]);
    }
}
