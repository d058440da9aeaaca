/*
 * Loads the server's license and add-on paths once, when the class is first initialized. It reads
 * a properties file from the user's home directory if one exists, and otherwise from the
 * system-wide directory. Values found in the file replace the built-in defaults, which the static
 * getters return. If the file cannot be opened or read, the error is logged and the defaults stay.
 */
package com.lordedor.webhwpctrl.util.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ServerConfigLoader {
	
	private static final String CONFIG_PROPERTY = "webhwpctrl.properties";

	private static final Properties properties = new Properties();

	@Getter private static String licensePath = "/etc/webhwpctrl_v3/license";
	@Getter private static String addonsPath = "";

	static {
		InputStream input = null;
		String home = System.getProperty("user.home");
		
		try {
			// Prefer the per-user config, fall back to the system-wide one
			File confFile = new File(home, ".webhwpctrl_v3/conf/webhwpctrl.properties");
			
			if (!confFile.exists()) {
				confFile = new File("/etc/webhwpctrl_v3/conf/", CONFIG_PROPERTY);
			}
			
			input = new FileInputStream(confFile);
		} catch (FileNotFoundException e) {
			log.error("ServerConfigLoader config FileNotFound..", e);
		} catch (Exception e) {
			log.error("ServerConfigLoader config Exception..", e);
		}

		// A null resource is allowed here and is simply not closed, so a missing file still
		// reaches the logging below with the default paths.
		try (InputStream in = input) {
			if (in != null) {
				properties.load(in);

				licensePath = properties.getProperty("licensePath", licensePath);
				addonsPath = properties.getProperty("addonsPath", addonsPath);
			}

            log.info("LicensePath : {}", licensePath);
            log.info("AddonsPath : {}", addonsPath);
		} catch (IOException e) {
			log.error("ServerConfigLoader config getProperty failed..", e);
		}
	}
}
