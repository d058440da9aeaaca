package com.lordedor.hwpsdkweb.control.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * DispatcherServlet 설정. 컨트롤러, 예외 처리기와 RootConfig 를 스캔하고,
 * 정적 파일은 컨테이너의 default 서블릿에 넘긴다.
 */
@Configuration
@EnableWebMvc
@ComponentScan("com.lordedor.hwpsdkweb")
public class WebHwpCtrlConfig implements WebMvcConfigurer {

	/**
	 * 업로드 크기 제한은 WebHwpCtrlAppInitializer.customizeRegistration 의 MultipartConfig 를 따른다.
	 */
	@Bean
	public MultipartResolver multipartResolver() {
		return new StandardServletMultipartResolver();
	}

	@Override
	public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
		configurer.enable();
	}
}
