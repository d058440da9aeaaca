/*
 * Starts the application when it is deployed as a WAR in a servlet container, registering the same
 * Spring Boot class that main runs.
 */
package com.lordedor.webhwp.ctrladmin;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

// tomcat war 배포 시 실행 설정.
public class ServletInitializer extends SpringBootServletInitializer {

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(WebhwpctrlAdminApplication.class);
	}

}
