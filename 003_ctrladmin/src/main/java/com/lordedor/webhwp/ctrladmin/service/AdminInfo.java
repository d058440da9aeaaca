/*
 * Process-wide holder of admin settings: an allowed-IP string, two upload size limits and a
 * download token lifetime in minutes. The single instance is created lazily through the nested
 * holder class, and its constructor passes the properties file name to init. initProperties fills
 * the fields from a Properties object. saveProperties copies accepted values from a map into a
 * Properties object, and toMap exposes the current fields under the same keys.
 */
package com.lordedor.webhwp.ctrladmin.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
public class AdminInfo implements Info {

    /**
     * The JVM initializes this nested class, and so the instance, once, on the first call to
     * getInstance.
     */
    private static class Singleton {
        private static final AdminInfo instance = new AdminInfo();
    }

    public static AdminInfo getInstance() {
        return Singleton.instance;
    }

    private static final String CONFIG_PROPS_ADMINIPS = "adminIps";
    private static final String CONFIG_PROPS_MAX_UPLOAD_SIZE = "maxUploadSize";
    private static final String CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE = "maxFontUploadSize";
    private static final String CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES = "downloadTokenExpireMinutes";

    private String adminIps = "";
    private int maxUploadSize = 50;
    private int maxFontUploadSize = 50;
    private int downloadTokenExpireMinutes = 30;

    private AdminInfo() {
        init("webhwpctrl_admin.properties");
    }

    @Override
    public void initProperties(Properties p) {
        // A missing adminIps keeps the current value, while missing numeric keys fall back to
        // fixed strings, so maxUploadSize becomes 15 when its key is absent. A non-numeric value
        // throws NumberFormatException.
        adminIps = p.getProperty(CONFIG_PROPS_ADMINIPS, adminIps);
        maxUploadSize = Integer.parseInt(p.getProperty(CONFIG_PROPS_MAX_UPLOAD_SIZE, "15"));
        maxFontUploadSize = Integer.parseInt(p.getProperty(CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE, "50"));
        downloadTokenExpireMinutes = Integer
                .parseInt(p.getProperty(CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES, "30"));

        log.info("{} : {}", CONFIG_PROPS_ADMINIPS, adminIps);
        log.info("{} : {}", CONFIG_PROPS_MAX_UPLOAD_SIZE, maxUploadSize);
        log.info("{} : {}", CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE, maxFontUploadSize);
        log.info("{} : {}", CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES, downloadTokenExpireMinutes);
    }

    /**
     * Only keys present with the expected Java type are written; for example, maxUploadSize given
     * as the String "20" is ignored. The fields themselves are not changed here.
     */
    @Override
    public void saveProperties(Properties p, Map<String, Object> jsonMap) {
        if (jsonMap.containsKey(CONFIG_PROPS_ADMINIPS)) {
            Object v = jsonMap.get(CONFIG_PROPS_ADMINIPS);
            if (v instanceof String) {
                p.setProperty(CONFIG_PROPS_ADMINIPS, v.toString());
                log.info("{} : {}", CONFIG_PROPS_ADMINIPS, v);
            }
        }
        if (jsonMap.containsKey(CONFIG_PROPS_MAX_UPLOAD_SIZE)) {
            Object v = jsonMap.get(CONFIG_PROPS_MAX_UPLOAD_SIZE);
            if (v instanceof Integer) {
                p.setProperty(CONFIG_PROPS_MAX_UPLOAD_SIZE, String.valueOf(v));
                log.info("{} : {}", CONFIG_PROPS_MAX_UPLOAD_SIZE, v);
            }
        }
        if (jsonMap.containsKey(CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE)) {
            Object v = jsonMap.get(CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE);
            if (v instanceof Integer) {
                p.setProperty(CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE, String.valueOf(v));
                log.info("{} : {}", CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE, v);
            }
        }
        if (jsonMap.containsKey(CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES)) {
            Object v = jsonMap.get(CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES);
            if (v instanceof Integer) {
                p.setProperty(CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES, String.valueOf(v));
                log.info("{} : {}", CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES, v);
            }
        }
    }

    /**
     * The keys match the property names, so a map produced here can be passed back to
     * saveProperties.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(CONFIG_PROPS_ADMINIPS, adminIps);
        map.put(CONFIG_PROPS_MAX_UPLOAD_SIZE, maxUploadSize);
        map.put(CONFIG_PROPS_MAX_FONT_UPLOAD_SIZE, maxFontUploadSize);
        map.put(CONFIG_PROPS_DOWNLOAD_TOKEN_EXPIRE_MINUTES, downloadTokenExpireMinutes);
        return map;
    }
}
