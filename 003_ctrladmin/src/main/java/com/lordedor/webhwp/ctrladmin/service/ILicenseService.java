/*
 * Contract for reading one server's license information and registering an uploaded license file
 * on that server.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.lordedor.webhwpctrl.util.model.LicenseInfo;

import org.springframework.web.multipart.MultipartFile;

public interface ILicenseService {

    LicenseInfo getLicenseInfo(ServerInfoVO server) throws Exception;

    ResponseVO register(ServerInfoVO server, MultipartFile file);
}
