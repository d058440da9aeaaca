/*
 * Applies the IP allow-list interceptor to every path under /api/ except the checkip endpoint,
 * which any address can reach. Paths outside /api/ are not checked at all.
 */
package com.lordedor.webhwp.ctrladmin.config;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@RequiredArgsConstructor
public class WebMvcConfig implements WebMvcConfigurer {

    private final AdminIpCheckInterceptor adminIpCheckInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(adminIpCheckInterceptor)
                .addPathPatterns("/api/**") // 관리자 API 경로
                .excludePathPatterns("/api/manage/admin/checkip"); // 인터셉터에서 제외할 경로
    }
}
