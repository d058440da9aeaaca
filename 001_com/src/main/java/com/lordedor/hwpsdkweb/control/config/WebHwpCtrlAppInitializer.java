/*
 * Bootstraps the servlet application. On startup it obtains the ServerInfo singleton, then
 * registers five servlet filters with their URL patterns. Spring's base initializer then creates
 * the dispatcher servlet from WebHwpCtrlConfig, mapped to "/". The dispatcher's multipart limit is
 * derived from the font upload size that ServerInfo reports.
 */
package com.lordedor.hwpsdkweb.control.config;

import com.lordedor.hwpsdkweb.control.ServerInfo;

import filters.CORSFilter;
import filters.GzipCompressionFilter;
import filters.RemoteAddressFilter;
import filters.SetCharacterEncodingFilter;
import filters.TrialFilter;

import jakarta.servlet.FilterRegistration;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;

import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

public class WebHwpCtrlAppInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {
	@Override
	public void onStartup(ServletContext servletContext) throws ServletException {
		// Called only to obtain the singleton early, before any filter or the dispatcher is
		// registered; the returned instance is not kept.
		ServerInfo.getInstance();

		FilterRegistration.Dynamic setCharacterEncodingFilter = servletContext.addFilter("Set Character Encoding", SetCharacterEncodingFilter.class);
		setCharacterEncodingFilter.setInitParameter("encoding", "UTF-8");
		// With isMatchAfter false, each mapping goes ahead of any declared in web.xml. Among these
		// five filters, chain order follows registration order, so character encoding comes first
		// and gzip last.
		setCharacterEncodingFilter.addMappingForUrlPatterns(null, false, new String[] { "/*" });

		FilterRegistration.Dynamic corsFilter = servletContext.addFilter("cors", CORSFilter.class);
		corsFilter.addMappingForUrlPatterns(null, false, new String[] { "/*" });

		FilterRegistration.Dynamic trialFilter = servletContext.addFilter("TrialFilter", TrialFilter.class);
		// Applied only to requests for script and page files, not to the API endpoints.
		trialFilter.addMappingForUrlPatterns(null, false, new String[] { "*.js", "*.html" });

		FilterRegistration.Dynamic remoteAddressFilter = servletContext.addFilter("RemoteAddressFilter", RemoteAddressFilter.class);
		// Mapped to the single path /info.
		remoteAddressFilter.addMappingForUrlPatterns(null, false, new String[]{"/info"});

		FilterRegistration.Dynamic gzipCompressionFilter = servletContext.addFilter("GzipCompressionFilter", GzipCompressionFilter.class);
		gzipCompressionFilter.addMappingForUrlPatterns(null, false, new String[] { "/*" });

		// Runs after the filters are added, so the base class registers the dispatcher servlet and
		// its context last.
		super.onStartup(servletContext);
	}

	@Override
	protected Class<?>[] getRootConfigClasses() {
		// No separate root context is created, so all beans come from the servlet context built on
		// WebHwpCtrlConfig.
		return null;
	}

	@Override
	protected Class<?>[] getServletConfigClasses() {
		return new Class<?>[] { WebHwpCtrlConfig.class };
	}

	@Override
	protected String[] getServletMappings() {
		return new String[] { "/" };
	}

	@Override
	protected void customizeRegistration(ServletRegistration.Dynamic registration) {
		int maxFontUploadSize = ServerInfo.getInstance().getMaxFontUploadSize();
		// Converts megabytes to bytes. The value is widened to long before multiplying so large
		// settings do not overflow int; for example, 20 becomes 20 × 1024 × 1024 = 20,971,520.
		long maxBytes = (long) maxFontUploadSize * 1024L * 1024L;
		// The same limit applies to a single file and to the whole request. Parts over 1 MiB (1 <<
		// 20) are written to disk, and a null location means the container's default temp
		// directory.
		MultipartConfigElement multipartConfig = new MultipartConfigElement(null, maxBytes, maxBytes, (1 << 20));
		registration.setMultipartConfig(multipartConfig);
	}
}
