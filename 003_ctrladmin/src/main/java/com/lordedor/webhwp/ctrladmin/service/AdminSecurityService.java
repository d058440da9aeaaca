/*
 * Spring service that hands client IP lookup, and the check of whether an IP is allowed, straight
 * to IpUtil so both can be injected.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.lordedor.webhwp.ctrladmin.common.utils.IpUtil;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class AdminSecurityService {

	public String getClientIp(HttpServletRequest request) {
		return IpUtil.getClientIp(request);
	}

	public boolean isIpAllowed(String ip) {
		return IpUtil.isIpAllowed(ip);
	}
}
