package com.lordedor.webhwp.ctrladmin.common.utils;

import com.lordedor.webhwp.ctrladmin.service.AdminInfo;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.util.ObjectUtils;

/**
 * 클라이언트 IP 조회와 관리자 IP 허용 여부 검사.
 */
public class IpUtil {

    /**
     * X-Forwarded-For 헤더가 있으면 그 첫 번째 주소, 없으면 요청의 원격 주소.
     */
    public static String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (!ObjectUtils.isEmpty(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /**
     * adminIps(콤마 구분)의 항목과 정확히 같거나 항목이 "*" 이면 허용. 001 RemoteAddressFilter 와 같은 규칙.
     */
    public static boolean isIpAllowed(String ip) {
        for (String allowIp : AdminInfo.getInstance().getAdminIps().split(",")) {
            allowIp = allowIp.trim();
            if (allowIp.equals(ip) || allowIp.equals("*")) {
                return true;
            }
        }
        return false;
    }
}
