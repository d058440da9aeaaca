/*
 * Empty Spring configuration whose only effect is switching on @Scheduled task processing.
 */
package com.lordedor.hwpsdkweb.control.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class RootConfig {}
