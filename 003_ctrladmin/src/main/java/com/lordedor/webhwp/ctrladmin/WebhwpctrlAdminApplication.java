/*
 * Entry point for running the admin application on its own; SpringApplication.run boots the Spring
 * context from the annotated class.
 */
package com.lordedor.webhwp.ctrladmin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WebhwpctrlAdminApplication {

	public static void main(String[] args) {
		SpringApplication.run(WebhwpctrlAdminApplication.class, args);
	}
}
