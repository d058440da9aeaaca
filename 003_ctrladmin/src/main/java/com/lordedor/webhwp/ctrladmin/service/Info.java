/*
 * Mix-in for settings classes that load and save a properties file named propsName. init looks
 * first under the user home's .webhwpctrl_v3/conf and then under /etc/webhwpctrl/conf. If neither
 * has the file, init copies the same-named classpath resource into the home directory, reads the
 * copy, and passes the result to initProperties. save reads the current values in the same lookup
 * order, lets saveProperties merge the map in, and then always writes to the home-directory path.
 * Read failures are logged and leave the properties empty.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Info {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this logger.
     */
    Logger logger = LoggerFactory.getLogger(Info.class);

    default void init(String propsName) {
        InputStream input = null;
        String home = System.getProperty("user.home");

        try{
            File confFile = new File(home, ".webhwpctrl_v3/conf/"    + propsName);

            // The home-directory copy wins; /etc is only a fallback.
            if (!confFile.exists()) {
                confFile = new File("/etc/webhwpctrl/conf/",    propsName);
            }
            // Throws FileNotFoundException when the /etc file is missing too, which leads into the
            // classpath fallback.
            input = new FileInputStream(confFile);
        } catch (FileNotFoundException e) {
            logger.info("FileNotFound : {}", propsName);
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // If the resource is absent, input is null and requireNonNull throws; the exception is
            // logged and input stays null. properties.load then fails too, so initProperties
            // receives an empty Properties.
            input = classLoader.getResourceAsStream(propsName);

            File confFile = new File(home, ".webhwpctrl_v3/conf/"    + propsName);
            try {
                FileUtils.copyInputStreamToFile(Objects.requireNonNull(input), confFile);
                // The resource stream has already been read to its end by the copy, so the values
                // are read again from the new file.
                input = Files.newInputStream(confFile.toPath());
            } catch (Exception ex) {
                logger.info("Copy InputStream to File failed",    ex);
            }
        } catch (Exception e) {
            logger.info("InputStream load failed",    e);
        }

        // load properties
        Properties properties = new Properties();
        try {
            properties.load(input);
        } catch (Exception e) {
            logger.info("Properties load failed",    e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                logger.info("InputStream close failed",    e);
            }
        }

        initProperties(properties);
    }

    void initProperties(Properties properties);

    /**
     * When neither file exists, input stays null, load fails and is logged, and saveProperties
     * starts from an empty Properties.
     */
    default void save(String propsName, Map<String, Object> jsonMap)  throws IOException {
        InputStream input = null;

        try {
            String home = System.getProperty("user.home");
            File confFile = new File(home, ".webhwpctrl_v3/conf/"    + propsName);
            if (!confFile.exists()) {
                confFile = new File("/etc/webhwpctrl/conf/",    propsName);
            }
            input = new FileInputStream(confFile);
        } catch (FileNotFoundException e) {
            logger.info("FileNotFound : {}", propsName);
        } catch (Exception e) {
            logger.info("InputStream load failed",    e);
        }

        // load properties
        Properties properties = new Properties();
        try {
            properties.load(input);
        } catch (Exception e) {
            logger.info("Properties load failed",    e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                logger.info("InputStream close failed",    e);
            }
        }

        saveProperties(properties, jsonMap);

        OutputStream output = null;
        String home = System.getProperty("user.home");
        // Writes only to the home directory, even when the values came from /etc. After the first
        // save, that home copy shadows /etc for later init calls.
        File confFile = new File(home, ".webhwpctrl_v3/conf/"    + propsName);
        if (!confFile.getParentFile().exists()) {
            confFile.getParentFile().mkdirs();
        }
        // Opening the output is outside the try, so a failure here propagates to the caller as
        // IOException.
        output = new FileOutputStream(confFile);
        try {
            // A null comment still writes the date header line that Properties.store always adds.
            properties.store(output, null);
        } catch (IOException e) {
            throw e;
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    void saveProperties(Properties properties, Map<String, Object> jsonMap);
}
