/*
 * Accepts the machine only when the address that the license's domain name resolves to is bound to
 * one of its network interfaces. With no domain parameter, every check passes. Here isValid
 * delegates to validate and turns its exception into false, which is the reverse of the other
 * validators.
 */
package com.lordedor.server.hermes.license.validator;

import com.lordedor.server.hermes.license.ILicense;
import com.lordedor.server.hermes.license.LicenseValidatorException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class LicenseDomainValidator implements ILicenseValidator {

  private String domain;

  @Override
  public boolean isValid() {

    try {
      validate();
    } catch (LicenseValidatorException e) {
      return false;
    }

    return true;
  }

  @Override
  public void setLicense(ILicense license) {
    // A null value makes validate do nothing, so the license passes.
    domain = license.getParams().getValue("constraint.domain");
  }

  @Override
  public void validate() throws LicenseValidatorException {
    if (domain != null) {
      try {
        // getByName yields a single address, so only that one address is compared with the local
        // ones.
        InetAddress domainAddress = InetAddress.getByName(domain);
        boolean isValid = false;
        for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
          NetworkInterface iface = ifaces.nextElement();
          for (Enumeration<InetAddress> iaddresses = iface.getInetAddresses(); iaddresses.hasMoreElements();) {
            InetAddress iaddress = iaddresses.nextElement();
            // InetAddress.equals compares address values, not host names, so the match depends
            // only on the resolved address.
            if (iaddress.equals(domainAddress)) {
              isValid = true;
              break;
            }
          }
          // The inner break leaves only the address loop; this second break stops the scan of the
          // remaining interfaces.
          if (isValid) break;
        }

        if (!isValid) throw new LicenseValidatorException(3050700, "Invalid domain name.");
      } catch (UnknownHostException e) {
        // All three failures share code 3050700, and only the message tells them apart.
        throw new LicenseValidatorException(3050700, "Failed to resolve domain name." + "(" + domain + ")");
      } catch (SocketException e) {
        throw new LicenseValidatorException(3050700, "Failed to resolve local address.");
      }
    }
  }

  @Override
  public String getCause() {
    StringBuilder cause = new StringBuilder();
    return cause.toString();
  }

}
