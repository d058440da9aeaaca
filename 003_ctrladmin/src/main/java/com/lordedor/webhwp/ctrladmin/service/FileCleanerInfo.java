/*
 * Adds two boolean switches, useFileCleanerScheduler and useInitExecutor, to the inherited
 * file-cleaner settings, and passes webhwpctrl_admin.properties to the inherited init when
 * constructed. A holder class supplies one shared instance through getInstance. Because the
 * constructor is public, more instances can still be created. Loading, saving and toMap each run
 * the superclass step first and then handle the two switches under the same keys used by the JSON
 * property names.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordedor.webhwpctrl.file.cleaner.config.FileCleanerPropsConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileCleanerInfo extends FileCleanerPropsConfig implements Info {
    private static final String CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER = "useFileCleanerScheduler";
    private static final String CONFIG_PROPS_USE_INIT_EXECUTOR = "useInitExecutor";

    /**
     * The JVM initialises this holder class, and so builds the instance, only when getInstance
     * first touches it.
     */
    private static class Singleton {
        private static final FileCleanerInfo instance = new FileCleanerInfo();
    }

    public static FileCleanerInfo getInstance() {
        return Singleton.instance;
    }

    @JsonProperty(CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER)
    @Getter @Setter
    private boolean useFileCleanerScheduler = true;

    @JsonProperty(CONFIG_PROPS_USE_INIT_EXECUTOR)
    @Getter @Setter
    private boolean useInitExecutor = true;

    public FileCleanerInfo() {
        init("webhwpctrl_admin.properties");
    }

    @Override
    public void initProperties(Properties properties) {
        super.initProperties();

        // A missing key defaults to "true". Any other text becomes true only if it equals "true"
        // ignoring case, so "yes" or "1" reads as false.
        this.useFileCleanerScheduler = Boolean.parseBoolean(properties.getProperty(CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER, "true"));
        this.useInitExecutor = Boolean.parseBoolean(properties.getProperty(CONFIG_PROPS_USE_INIT_EXECUTOR, "true"));
    }

    @Override
    public void saveProperties(Properties properties, Map<String, Object> jsonMap) {
        super.saveProperties(properties, jsonMap);

        if (jsonMap.containsKey(CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER)) {
            Object value = jsonMap.get(CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER);
            // Only real Boolean values are written. A string such as "false" arriving in the map
            // is skipped, which leaves the stored property unchanged. This method updates only the
            // Properties object and does not touch the fields.
            if (value instanceof Boolean) {
                properties.setProperty(CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER, String.valueOf(value));
                logger.info("useFileCleanerScheduler : {}", value);
            }
        }
        if (jsonMap.containsKey(CONFIG_PROPS_USE_INIT_EXECUTOR)) {
            Object value = jsonMap.get(CONFIG_PROPS_USE_INIT_EXECUTOR);
            if (value instanceof Boolean) {
                properties.setProperty(CONFIG_PROPS_USE_INIT_EXECUTOR, String.valueOf(value));
                logger.info("useInitExecutor : {}", value);
            }
        }
    }

    @Override
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = super.toMap();

        // The keys match the @JsonProperty names, so a map produced here can be fed back into
        // saveProperties.
        map.put(CONFIG_PROPS_USE_FILE_CLEANER_SCHEDULER, useFileCleanerScheduler);
        map.put(CONFIG_PROPS_USE_INIT_EXECUTOR, useInitExecutor);

        return map;
    }

}
