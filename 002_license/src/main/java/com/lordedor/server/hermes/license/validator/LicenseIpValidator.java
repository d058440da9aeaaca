/*
 * Restricts a license to machines with at least one non-loopback IPv4 address inside a range taken
 * from the "contraint.ip" parameter. init turns the pattern into inclusive low and high bounds.
 * The pattern can be one address, an address with '*' in its last one or two octets, or two such
 * patterns joined by '~'. Each bound is a 12-digit number with every octet padded to three digits,
 * so numeric order matches address order. isValid tests each local address against the bounds, and
 * an empty parameter disables the check. getAllLocalIP also serves the EC2 validator, and main
 * tries a range from the command line.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class LicenseIpValidator implements ILicenseValidator {
    /**
     * Stays false until init runs, so a null license or an empty parameter lets every machine
     * pass.
     */
    private boolean enabled = false;
    /**
     * lowIp and highIp are inclusive bounds in the padded form that ipToLong produces.
     */
    private long lowIp;
    private long highIp;

    @Override
    public void setLicense(ILicense license) {
        if (license != null) {
            String ipStr = license.getParams().getValue("contraint.ip");
            if (!StringUtils.isEmpty(ipStr)) {
                init(ipStr);
            } else {
                enabled = false;
            }
        } else enabled = false;
    }

    protected void init(String ipStr) {
        // ipStr may be: a.b.*.*, a.b.c.*, a.b.c.d or a range of these joined by '~'
        long low = 0;
        long high = 0;
        String[] tokens = ipStr.split("~");
        String exp;
        if (tokens.length == 1) {
            exp = expandRange(tokens[0]);
            String[] range = exp.split("~");
            low = ipToLong(range[0]);
            high = ipToLong(range[1]);
        } else if (tokens.length == 2) {
            exp = expandRange(tokens[0]);
            String exp2 = expandRange(tokens[1]);
            String[] range = exp.split("~");
            String[] range2 = exp2.split("~");
            low = ipToLong(range[0]);
            high = ipToLong(range2[1]);
        }
        lowIp = low;
        highIp = high;
        enabled = true;
    }

    @Override
    public boolean isValid() {
        if (!enabled)
            return true;
        else {
            String[] localIps = getAllLocalIP();
            String[] arr = localIps;
            // Returns true at the first local address in range. If getAllLocalIP returns no
            // addresses, the result is false.
            int i = localIps.length;
            for (int j = 0; j < i; j++) {
                String local = arr[j];
                if (isValid(local))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void validate() throws LicenseValidatorException {
        if (!isValid()) {
            // No details are added, and getCause returns an empty string for this validator.
            throw new LicenseValidatorException(3050400,
                    "The license is not valid for this system IP address.");
        }
    }

    private static String expandRange(String ipFormat) {
        // Only the positions of the first and last '*' are checked: "10.0.3.*" has one star, while
        // "10.0.*.*" has two at different positions.
        int firstIndex = ipFormat.indexOf('*');
        int lastIndex = ipFormat.lastIndexOf('*');
        if (firstIndex == -1) // no wildcard
            return ipFormat + "~" + ipFormat;
        else if (firstIndex == lastIndex) { // last octet has wildcard
            String prefix = ipFormat.substring(0, ipFormat.lastIndexOf('.'));
            return prefix + ".1~" + prefix + ".255";
        } else if (firstIndex < lastIndex) { // last two octets have wildcards
            StringTokenizer tok = new StringTokenizer(ipFormat, ".");
            String firstOctet = tok.nextToken();
            String secondOctet = tok.nextToken();
            return firstOctet + "." + secondOctet + ".0.0~" + firstOctet + "." + secondOctet + ".255.255";
        }
        return ipFormat;
    }

    private static long ipToLong(String ipStr) {
        // padding: 1.2.3.4 => 001002003004
        String[] octets = new String[4];
        StringTokenizer tok = new StringTokenizer(ipStr, ".");
        for (int i = 0; i < 4; i++)
            octets[i] = tok.nextToken();

        ipStr = "";
        for (int i = 0; i < 4; i++) {
            String temp = octets[i];
            if (temp.length() == 2)
                temp = "0" + temp;
            else if (temp.length() == 1)
                temp = "00" + temp;
            ipStr = ipStr + temp;
        }

        // The 12-digit result fits easily in a long. A non-numeric octet, such as a leftover '*',
        // makes parseLong throw NumberFormatException.
        long v = Long.parseLong(ipStr);
        return v;
    }

    public boolean isValid(String ipStr) {
        long v = ipToLong(ipStr);
        // Inclusive on both ends, so an address equal to either bound passes.
        if (lowIp <= v && v <= highIp)
            return true;
        return false;
    }

    /**
     * Used only by main to supply the host's own address when no address argument is given.
     */
    private static String getLocalHostAddress() throws UnknownHostException {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            return localHost.getHostAddress();
        } catch (UnknownHostException e) {
            throw e;
        }
    }

    public static String[] getAllLocalIP() {
        ArrayList list = new ArrayList();
        try {
            for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();

                for (Enumeration addresses = iface.getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    // Loopback addresses are skipped. The four-token test keeps dotted IPv4 forms
                    // and drops IPv6 text, which uses ':' rather than '.'.
                    if (!address.isLoopbackAddress()) {
                        StringTokenizer tok = new StringTokenizer(address.getHostAddress(), ".");
                        if (tok.countTokens() == 4)
                            list.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            // On a socket error, the addresses gathered so far are still returned, possibly none.
            ex.printStackTrace();
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * One argument tests the local host address against the given range; two arguments test the
     * given address against the range. Any other argument count prints nothing.
     */
    public static void main(String[] args) throws UnknownHostException {
        if (args.length == 1) {
            String iprange = args[0];
            LicenseIpValidator client = new LicenseIpValidator();
            client.init(iprange);
            String ip = getLocalHostAddress();
            System.out.println(ip + " is in " + iprange + " : " + client.isValid(ip));
        } else if (args.length == 2) {
            String ip = args[0];
            String iprange = args[1];
            LicenseIpValidator client = new LicenseIpValidator();
            client.init(iprange);
            System.out.println(ip + " is in " + iprange + " : " + client.isValid(ip));
        }
    }

    public static void printUseage() {
        System.out.println("useage: java com.tf.conv.license.client LicenseIP [iprange]");
        System.out.println("        java com.tf.conv.license.client LicenseIP [ip] [iprange]");
    }

    @Override
    public String getCause() {
        // Always returns an empty string, so this validator reports no details.
        StringBuilder cause = new StringBuilder();

        return cause.toString();
    }

}
