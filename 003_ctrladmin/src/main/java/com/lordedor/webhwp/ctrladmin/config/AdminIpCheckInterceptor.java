/*
 * Rejects requests from client addresses that are not on the allow-list before they reach a
 * controller. AdminSecurityService decides both which address a request came from and whether that
 * address is allowed. A denied request gets a 403 with a fixed message, and preHandle returns
 * false, so the handler never runs.
 */
package com.lordedor.webhwp.ctrladmin.config;

import com.lordedor.webhwp.ctrladmin.service.AdminSecurityService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
@RequiredArgsConstructor
@Slf4j
public class AdminIpCheckInterceptor implements HandlerInterceptor {

    private final AdminSecurityService adminSecurityService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String clientIp = adminSecurityService.getClientIp(request);

        if (adminSecurityService.isIpAllowed(clientIp)) {
            log.debug("IP Allowed: {} for Request URI: {}", clientIp, request.getRequestURI());
            return true; // 요청 처리 계속 진행
        } else {
            log.warn("Access Denied for IP: {} for Request URI: {}", clientIp, request.getRequestURI());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access Denied: Your IP address is not allowed.");
            return false; // 요청 처리 중단
        }
    }
}
