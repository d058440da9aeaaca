/*
 * Holds the server's settings, read from the properties resource named by CONFIG_PROPERTY, with
 * each field starting at a built-in default that a matching key overrides. The single instance is
 * built lazily through a holder class, and its constructor runs init on that name. initProperties
 * copies the keys into the fields and then moves the Log4j file appenders into loggingPath.
 * saveProperties writes the DTO values back, save runs a write followed by init again, and
 * toInfoDto gives a snapshot of the current values.
 */
package com.lordedor.hwpsdkweb.control;

import com.lordedor.hwpsdkweb.control.dto.InfoDto;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInfo implements Info<InfoDto> {

	private static final String CONFIG_PROPERTY = "webhwpctrl.properties";
	private static final Logger LOG = LoggerFactory.getLogger(ServerInfo.class);
	/**
	 * initProperties keeps each of these defaults when its key is absent, so with no maxUploadSize
	 * key the value stays 50.
	 */
	private @Getter String licensePath = "/etc/webhwpctrl/license/";
	private @Getter String fontPath = "/etc/webhwpctrl/font/";
	private @Getter String adminIps = "";
	private @Getter String loggingPath = "";
	private @Getter int maxUploadSize = 50;
	private @Getter int maxFontUploadSize = 50;
	private @Getter String spellingTermsPath = "";
	private @Getter int downloadTokenExpireMinutes = 30;
	private @Getter String tempFileSavePath = "~/.webhwpctrl_v3/files/";
	private @Getter String allowedLinkHosts = "";

	public static ServerInfo getInstance() {
		return Singleton.instance;
	}
	
	/**
	 * The JVM initializes this holder class only on the first getInstance call, so the
	 * constructor, and with it the first init, runs once, at that moment.
	 */
	private static class Singleton {
		private static final ServerInfo instance = new ServerInfo();
	}
	
	private ServerInfo() {
		init(CONFIG_PROPERTY);
	}

	@Override
	public void initProperties(Properties properties) {
		licensePath = properties.getProperty("licensePath", licensePath);
		fontPath = properties.getProperty("fontPath", fontPath);
		loggingPath = properties.getProperty("loggingPath", loggingPath);
		spellingTermsPath = properties.getProperty("spellingTermsPath", spellingTermsPath);
		adminIps = properties.getProperty("adminIps", adminIps);
		// Integer.parseInt throws NumberFormatException for a value such as "50MB" or an empty
		// string, and that exception leaves this method with the later fields still unassigned.
		maxUploadSize = Integer.parseInt(properties.getProperty("maxUploadSize", String.valueOf(maxUploadSize)));
		maxFontUploadSize = Integer.parseInt(properties.getProperty("maxFontUploadSize", String.valueOf(maxFontUploadSize)));
		downloadTokenExpireMinutes = Integer
				.parseInt(properties.getProperty("downloadTokenExpireMinutes", String.valueOf(downloadTokenExpireMinutes)));
		tempFileSavePath = properties.getProperty("tempFileSavePath", tempFileSavePath);
		allowedLinkHosts = properties.getProperty("allowedLinkHosts", allowedLinkHosts);
		// This runs after loggingPath is assigned, so the appenders are rebuilt on the new value
		// and the info lines that follow are written to the relocated files.
		reassignLoggingPath();
		LOG.info("licensePath : {}", licensePath);
		LOG.info("fontPath : {}", fontPath);
		LOG.info("loggingPath : {}", loggingPath);
		LOG.info("spellingTermsPath : {}", spellingTermsPath);
		LOG.info("adminIps : {}", adminIps);
		LOG.info("maxUploadSize : {}", maxUploadSize);
		LOG.info("maxFontUploadSize : {}", maxFontUploadSize);
		LOG.info("downloadTokenExpireMinutes : {}", downloadTokenExpireMinutes);
		LOG.info("tempFileSavePath : {}", tempFileSavePath);
	}

	@Override
	public void saveProperties(Properties properties, InfoDto infoDto) {
		// A null string or a zero or negative number sets no key, so whatever the Properties
		// already holds for that name stays. For example, maxUploadSize 0 keeps the stored size.
		if (infoDto.getLicensePath() != null) {
			properties.setProperty("licensePath", infoDto.getLicensePath());
			LOG.info("licensePath : {}", infoDto.getLicensePath());
		}
		if (infoDto.getFontPath() != null) {
			properties.setProperty("fontPath", infoDto.getFontPath());
			LOG.info("fontPath : {}", infoDto.getFontPath());
		}
		if (infoDto.getLoggingPath() != null) {
			properties.setProperty("loggingPath", infoDto.getLoggingPath());
			LOG.info("loggingPath : {}", infoDto.getLoggingPath());
		}
		if (infoDto.getAdminIps() != null) {
			properties.setProperty("adminIps", infoDto.getAdminIps());
			LOG.info("adminIps : {}", infoDto.getAdminIps());
		}
		if (infoDto.getMaxUploadSize() > 0) {
			properties.setProperty("maxUploadSize", String.valueOf(infoDto.getMaxUploadSize()));
			LOG.info("maxUploadSize : {}", infoDto.getMaxUploadSize());
		}
		if (infoDto.getMaxFontUploadSize() > 0) {
			properties.setProperty("maxFontUploadSize", String.valueOf(infoDto.getMaxFontUploadSize()));
			LOG.info("maxFontUploadSize : {}", infoDto.getMaxFontUploadSize());
		}
		if (infoDto.getSpellingTermsPath() != null) {
			properties.setProperty("spellingTermsPath", infoDto.getSpellingTermsPath());
			LOG.info("spellingTermsPath : {}", infoDto.getSpellingTermsPath());
		}
		if (infoDto.getDownloadTokenExpireMinutes() > 0) {
			properties.setProperty("downloadTokenExpireMinutes", String.valueOf(infoDto.getDownloadTokenExpireMinutes()));
			LOG.info("downloadTokenExpireMinutes : {}", infoDto.getDownloadTokenExpireMinutes());
		}
		if (infoDto.getTempFileSavePath() != null) {
			properties.setProperty("tempFileSavePath", infoDto.getTempFileSavePath());
			LOG.info("tempFileSavePath : {}", infoDto.getTempFileSavePath());
		}
	}

	/**
	 * @apiNote Reassigned the "fileLogger" and "WasmFileAppender".
	 */
	private void reassignLoggingPath() {
		// An empty or null path leaves the appenders where the Log4j configuration put them.
		if (loggingPath == null || loggingPath.equals("")) {
			return;
		}

		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();

		String rootAppenderName = "fileLogger";
		// The cast assumes an appender with this name is a RollingFileAppender; any other type
		// throws ClassCastException.
		RollingFileAppender oldRootAppender = (RollingFileAppender) configuration.getAppender(rootAppenderName);
		if (oldRootAppender != null) {
			oldRootAppender.stop();
			// The empty name selects the root logger's config, which is where the old appender is
			// detached before its replacement is attached.
			LoggerConfig rootLoggerConfig = configuration.getLoggerConfig("");
			rootLoggerConfig.removeAppender(rootAppenderName);

			String fileName = new File(loggingPath, "webhwpctrl.log").getAbsolutePath();
			// Only the file-name part of the old rollover pattern is kept. For example,
			// "logs/webhwpctrl-%d{yyyy-MM-dd}.log.gz" becomes
			// "<loggingPath>/webhwpctrl-%d{yyyy-MM-dd}.log.gz".
			String filePattern = new File(loggingPath, FilenameUtils.getName(oldRootAppender.getFilePattern())).getAbsolutePath();
			// The policy, strategy and layout are taken from the stopped appender, so only the
			// location changes. Append mode keeps the contents of a log file already in that
			// directory.
			RollingFileAppender newRootAppender = RollingFileAppender.newBuilder()
					.setName(rootAppenderName)
					.withFileName(fileName)
					.withFilePattern(filePattern)
					.withPolicy(oldRootAppender.getTriggeringPolicy())
					.withStrategy(((RollingFileManager) oldRootAppender.getManager()).getRolloverStrategy())
					.withAppend(true)
					.setLayout(oldRootAppender.getLayout())
					.setConfiguration(configuration)
					.build();

			newRootAppender.start();
			configuration.addAppender(newRootAppender);
			// The appender is attached at the logger's own level with no filter, so it logs the
			// same events the old one did.
			rootLoggerConfig.addAppender(newRootAppender, rootLoggerConfig.getLevel(), null);
		}
		
		String wasmAppenderName = "WasmFileAppender";
		String wasmLoggerName = "wasmLogger";

		RollingFileAppender oldWasmAppender = (RollingFileAppender) configuration.getAppender(wasmAppenderName);
		LoggerConfig wasmLoggerConfig = configuration.getLoggerConfig(wasmLoggerName);
		// Both the appender and the logger config must be present; otherwise the wasm log keeps
		// its configured location.
		if (oldWasmAppender != null && wasmLoggerConfig != null) {
			oldWasmAppender.stop();
			wasmLoggerConfig.removeAppender(wasmAppenderName);
			
			String newWasmLogPath = new File(loggingPath, "wasm.log").getAbsolutePath();
			String newWasmLogPattern = new File(loggingPath, FilenameUtils.getName(oldWasmAppender.getFilePattern())).getAbsolutePath();
			RollingFileAppender newWasmAppender = RollingFileAppender.newBuilder()
					.setName(wasmAppenderName)
					.withFileName(newWasmLogPath)
					.withFilePattern(newWasmLogPattern)
					.withPolicy(oldWasmAppender.getTriggeringPolicy())
					.withStrategy(((RollingFileManager) oldWasmAppender.getManager()).getRolloverStrategy())
					.withAppend(true)
					.setLayout(oldWasmAppender.getLayout())
					.setConfiguration(configuration)
					.build();
			
			newWasmAppender.start();
			configuration.addAppender(newWasmAppender);
			wasmLoggerConfig.addAppender(newWasmAppender, wasmLoggerConfig.getLevel(), null);
		}

		// Loggers keep their old appender references until this call makes them take up the
		// changed configuration.
		context.updateLoggers();
	}

	public InfoDto toInfoDto() {
		InfoDto dto = new InfoDto();
		dto.setLicensePath(licensePath);
		dto.setFontPath(fontPath);
		dto.setLoggingPath(loggingPath);
		dto.setSpellingTermsPath(spellingTermsPath);
		dto.setAdminIps(adminIps);
		dto.setMaxUploadSize(maxUploadSize);
		dto.setMaxFontUploadSize(maxFontUploadSize);
		dto.setDownloadTokenExpireMinutes(downloadTokenExpireMinutes);
		dto.setTempFileSavePath(tempFileSavePath);
		return dto;
	}

	/**
	 * init runs again right after the write, the same call the constructor makes.
	 */
	public void save(InfoDto infoDto) throws IOException {
		save(CONFIG_PROPERTY, infoDto);
		init(CONFIG_PROPERTY);
	}
	
}
