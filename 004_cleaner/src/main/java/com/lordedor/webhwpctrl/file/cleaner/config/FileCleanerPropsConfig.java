package com.lordedor.webhwpctrl.file.cleaner.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.ObjectUtils;

/**
 * Holds the file cleaner settings read from webhwpctrl_admin.properties. Lombok exposes every
 * field through getters, and the two path lists are returned as the live instances.
 */
@Getter
public class FileCleanerPropsConfig {

    private static final Logger logger = LoggerFactory.getLogger(FileCleanerPropsConfig.class);
    /**
     * Four placeholders: stage, area, key, value.
     */
    private static final String format = "[{}] [{}] [{}] [{}]";

    // config
    public static final String CONFIG_PROPERTY = "webhwpctrl_admin.properties";
    public static final String CONFIG_PROPS_KEY_CLEANER_CRON = "cleanerCron";
    public static final String CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY = "defaultRemoveAfterDay";
    public static final String CONFIG_PROPS_KEY_TEMP_FILE_PATH = "tempFilePath";
    public static final String CONFIG_PROPS_KEY_CORE_DUMP_PATH = "coreDumpPath";

    // map list keys
    public static final String CONFIG_PROPS_KEY_TEMP_FILE_PATH_MAP_LIST = "tempFilePathMapList";
    public static final String CONFIG_PROPS_KEY_CORE_DUMP_PATH_MAP_LIST = "coreDumpPathMapList";
    /**
     * Six-field cron with seconds first. This default fires daily at 00:10:00.
     */
    private String cleanerCron = "0 10 0 * * *"; // default every day at 00:10
    private String defaultRemoveAfterDay = "5";
    /**
     * Derived from defaultRemoveAfterDay in initProperties and stays 0 until then.
     */
    private long defaultRemoveAfterMs;

    // temp file path
    private final List<HashMap<String, Object>> tempFilePathMapList = new ArrayList<>();
    private final List<HashMap<String, Object>> coreDumpPathMapList = new ArrayList<>();

    private Properties properties;

    public void initProperties() {
        InputStream is = null;

        try {
            properties = new Properties();
            String configPath = getConfigPropertiesPath();
            File propertyFile = configPath != null ? new File(configPath) : null;
            logger.info(format, "INIT", "CONFIG", "PROPERTIES PATH", configPath);

            // The lookup order comes from getConfigPropertiesPath. When that file is absent or no
            // path was found, the classpath copy is read instead.
            if (propertyFile != null && propertyFile.exists()) {
                is = Files.newInputStream(propertyFile.toPath());
                properties.load(is);
            } else {
                // resources open
                is = FileCleanerPropsConfig.class.getResourceAsStream("/" + CONFIG_PROPERTY);
                properties.load(is);
            }

        } catch (IOException e) {
            logger.error("initProperties Exception : {}", e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error("initProperties Exception : {}", e.getMessage());
            }
        }

        // Missing keys fall back to the same defaults as the field initializers, so a failed load
        // still yields a cron and an age.
        cleanerCron = properties.getProperty(CONFIG_PROPS_KEY_CLEANER_CRON, "0 10 0 * * *");
        defaultRemoveAfterDay = properties.getProperty(CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY, "5");
        // The cast to long comes before multiplying, so large day counts do not overflow int: 5
        // days gives 5 * 86,400,000 = 432,000,000 ms. This must be set before getAllPathProps,
        // which starts every entry from this value. A value that is not a number gives 5 days.
        try {
            defaultRemoveAfterMs = ((long)Integer.parseInt(defaultRemoveAfterDay) * 24 * 60 * 60 * 1000); // default 5 days
        } catch (NumberFormatException e) {
            logger.error("initProperties Exception : {} ==> {}", e.getMessage(), defaultRemoveAfterDay);
            defaultRemoveAfterMs = 5L * 24 * 60 * 60 * 1000;
        }

        // get all path properties
        getAllPathProps(properties);

        logger.info(format, "INIT", "CONFIG", CONFIG_PROPS_KEY_CLEANER_CRON, cleanerCron);
        logger.info(format, "INIT", "CONFIG", CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY, defaultRemoveAfterDay);
        logger.info(format, "INIT", "CONFIG", "defaultRemoveAfterMs", defaultRemoveAfterMs);
    }

    /**
     * Copies confMap values into props only; nothing is written to disk here. Cron and day values
     * are copied only when they are Strings, and other types are ignored.
     */
    public void saveProperties(Properties props, Map<String, Object> confMap) {

        // cleaner cron
        if (confMap.containsKey(CONFIG_PROPS_KEY_CLEANER_CRON)) {
            Object value = confMap.get(CONFIG_PROPS_KEY_CLEANER_CRON);
            if (value instanceof String) {
                // save to config file
                props.setProperty(CONFIG_PROPS_KEY_CLEANER_CRON, value.toString());
                logger.info("{} : {}", CONFIG_PROPS_KEY_CLEANER_CRON, value);
            }
        }

        // default remove after day
        if (confMap.containsKey(CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY)) {
            Object value = confMap.get(CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY);
            if (value instanceof String) {
                // save to config file
                props.setProperty(CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY, value.toString());
                logger.info("{} : {}", CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY, value);
            }
        }

        // temp file path list
        if (confMap.containsKey(CONFIG_PROPS_KEY_TEMP_FILE_PATH_MAP_LIST)) {
            Object value = confMap.get(CONFIG_PROPS_KEY_TEMP_FILE_PATH_MAP_LIST);
            // Each map must carry String "path" and "dayAfter" values, which are stored joined as
            // "path,dayAfter".
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) value;

            // remove temp file path
            // Clears every tempFilePath[..] key, whatever its index. The new list is then written
            // renumbered from 0. For example, three stored entries replaced by one new entry leave
            // only tempFilePath[0].
            props.keySet().removeIf(k -> k.toString().startsWith(CONFIG_PROPS_KEY_TEMP_FILE_PATH + "["));
            // save new temp file path
            int index = 0;
            for (Map<String, Object> m : mapList) {
                props.setProperty(CONFIG_PROPS_KEY_TEMP_FILE_PATH + "[" + index++ + "]", String.join(",", (String) m.get("path"), (String) m.get("dayAfter")));
            }
        }

        // core dump path list
        if (confMap.containsKey(CONFIG_PROPS_KEY_CORE_DUMP_PATH_MAP_LIST)) {
            Object value = confMap.get(CONFIG_PROPS_KEY_CORE_DUMP_PATH_MAP_LIST);
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) value;

            // remove core dump path
            // Same clear-then-renumber rule as the temp path list.
            props.keySet().removeIf(k -> k.toString().startsWith(CONFIG_PROPS_KEY_CORE_DUMP_PATH + "["));
            // save new core dump path
            int index = 0;
            for (Map<String, Object> m : mapList) {
                props.setProperty(CONFIG_PROPS_KEY_CORE_DUMP_PATH + "[" + index++ + "]", String.join(",", (String) m.get("path"), (String) m.get("dayAfter")));
            }
        }
    }

    /**
     * Refills both lists from props, so after each call they hold only the paths the settings
     * name. Keys are matched by prefix only and the bracket index is not parsed, so list order
     * follows the property set, not the index.
     */
    private void getAllPathProps(Properties props) {
        tempFilePathMapList.clear();
        coreDumpPathMapList.clear();
        // parse properties
        for (String key : props.stringPropertyNames()) {
            // get values
            String rawValue = props.getProperty(key);
            if ((rawValue == null || rawValue.trim().isEmpty())) {
                continue;
            }

            // value examples
            // tempFilePath[0]=/path/to/tmp
            // coreDumpPath[0]=/path/to/engine/bin
            // tempFilePath[1]=/path/to/tmp,d7
            // coreDumpPath[1]=/path/to/engine/bin,h20
            String[] pathInfo = rawValue.split(",");

            // pathInfo.length == 1 - use default
            // pathInfo.length == 2 - pathInfo[1] = d7 or h20

            // tempFilePath or coreDumpPath
            if (key.startsWith(CONFIG_PROPS_KEY_TEMP_FILE_PATH) || key.startsWith(CONFIG_PROPS_KEY_CORE_DUMP_PATH)) {

                // split drops trailing empty fields. So "," yields no fields, and "/tmp," yields
                // only the path, which then takes the default age.
                if (pathInfo.length < 1 || pathInfo[0].trim().isEmpty()) {
                    logger.error("getAllPathProps Exception key = {}", key);
                    continue;
                }

                // get real host name if value has {hostname}
                String realPath = getRealPath(pathInfo[0]);
                if (ObjectUtils.isEmpty(realPath)) {
                    continue;
                }

                // create map
                HashMap<String, Object> fileMap = new HashMap<>();
                fileMap.put("path", realPath);
                // dayAfter is a Long in ms, or "" when the age field is empty. The scheduler maps
                // "" to the default.
                fileMap.put("dayAfter", getRemoveAfterMs(key, pathInfo));

                // add to list
                if (key.startsWith(CONFIG_PROPS_KEY_TEMP_FILE_PATH)) {
                    tempFilePathMapList.add(fileMap);
                } else {
                    coreDumpPathMapList.add(fileMap);
                }
            }
        }
    }

    /**
     * {hostname} is replaced by the local host name. For example, "/data/{hostname}/tmp" becomes
     * "/data/" plus the host name plus "/tmp". If the lookup fails, "unknownhost" is used instead.
     */
    private static String getRealPath(String value) {
        if (value.contains("{hostname}")) {
            // replace {hostname}
            String hostName;
            final String HOSTNAME_INFO = "unknownhost";
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                hostName = HOSTNAME_INFO;
            }
            value = value.replace("{hostname}", hostName);
        }
        return value;
    }

    /**
     * Turns the optional second field into milliseconds: "d7" gives 7 * 86,400,000 = 604,800,000
     * and "h20" gives 20 * 3,600,000 = 72,000,000. A missing field, an unknown prefix or a
     * prefix without a number keeps defaultRemoveAfterMs, and an empty field returns "".
     */
    public Object getRemoveAfterMs(String key, String[] pathInfo) {

        long tmpMs = defaultRemoveAfterMs;

        try {
            // pathInfo[1] throws ArrayIndexOutOfBoundsException when only the path is present, and
            // the catch below turns that into the default.
            if (pathInfo[1].isEmpty()) {
                logger.info(format, "INIT", "CONFIG", key, pathInfo[0] + "-기본값 적용");
                return "";
            }

            // remove after day or hour
            if (pathInfo[1].startsWith("d") || pathInfo[1].startsWith("h")) {
                tmpMs = ((long)Integer.parseInt(pathInfo[1].substring(1)) * (pathInfo[1].startsWith("d") ? 86400000 : 3600000));
                logger.info(format, "INIT", "CONFIG", key, pathInfo[0] + "-" + pathInfo[1]);
            } else {
                throw new InvalidPropertiesFormatException("invalid remove after day or hour format");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.info(format, "INIT", "CONFIG", key, pathInfo[0] + "-d" + defaultRemoveAfterDay);
        } catch (InvalidPropertiesFormatException | NumberFormatException e) {
            logger.error("initProperties Exception : {} ==> {}", e.getMessage(), pathInfo[1]);
            logger.info(format, "INIT", "CONFIG", key, pathInfo[0] + "-d" + defaultRemoveAfterDay);
        }

        return tmpMs;
    }

    /**
     * Search order is ~/.webhwpctrl_v3/conf, then /etc/webhwpctrl/conf, then the classpath
     * copy. Returns null if resolving fails, for example when the classpath resource cannot be
     * opened as a plain File.
     */
    public String getConfigPropertiesPath() {

        String webhwpctrlHomePath = null;
        try {
            String sysHome = System.getProperty("user.home");
            File propertiesFile = new File(sysHome, String.join(File.separator, ".webhwpctrl_v3", "conf", CONFIG_PROPERTY));
            if (!propertiesFile.exists()) {
                propertiesFile = new File(String.join(File.separator, File.separator + "etc", "webhwpctrl", "conf", CONFIG_PROPERTY));
                if (!propertiesFile.exists()) {
                    ClassPathResource resource = new ClassPathResource(CONFIG_PROPERTY);
                    propertiesFile = resource.getFile();
                }
            }
            webhwpctrlHomePath = propertiesFile.getPath();
        } catch (Exception e) {
            logger.error("getConfigPropertiesPath Exception : {}", e.getMessage());
        }

        return webhwpctrlHomePath;
    }

    private String getTimeFormat(long time) {
        time /= (60 * 60 * 1000);

        return (time >= 24) ? "d" + time / 24 : "h" + time;
    }

    /**
     * Returns values as written in the properties, not the resolved ones: paths keep {hostname},
     * and dayAfter stays "d7"-style text or "". This is the shape saveProperties reads back.
     */
    public HashMap<String, Object> toMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put(CONFIG_PROPS_KEY_CLEANER_CRON, cleanerCron);
        map.put(CONFIG_PROPS_KEY_DEFAULT_REMOVE_AFTER_DAY, defaultRemoveAfterDay);

        List<Map<String, Object>> tempFileOriginMapList = new ArrayList<>();
        List<Map<String, Object>> coreDumpOriginMapList = new ArrayList<>();

        // parse properties
        try {
            // If initProperties has not run, properties is null and the catch leaves both lists
            // empty.
            for (String key : properties.stringPropertyNames()) {
                if (!(key.startsWith(CONFIG_PROPS_KEY_TEMP_FILE_PATH) || key.startsWith(CONFIG_PROPS_KEY_CORE_DUMP_PATH))
                        || ObjectUtils.isEmpty(properties.getProperty(key))) {
                    continue;
                }

                String[] pathInfo = properties.getProperty(key).split(",");
                if (key.startsWith(CONFIG_PROPS_KEY_TEMP_FILE_PATH)) {
                    tempFileOriginMapList.add(new HashMap<String, Object>() {{
                        put("path", pathInfo[0]);
                        // A value with three or more fields gets "" here, which means the default
                        // age.
                        put("dayAfter", pathInfo.length == 2 ? pathInfo[1] : "");
                    }});
                } else {
                    coreDumpOriginMapList.add(new HashMap<String, Object>() {{
                        put("path", pathInfo[0]);
                        put("dayAfter", pathInfo.length == 2 ? pathInfo[1] : "");
                    }});
                }
            }

        } catch (Exception e) {
            logger.error("FileCleanerPropsConfig toMap() Exception : {}", e.getMessage());
        }
        map.put(CONFIG_PROPS_KEY_TEMP_FILE_PATH_MAP_LIST, tempFileOriginMapList);
        map.put(CONFIG_PROPS_KEY_CORE_DUMP_PATH_MAP_LIST, coreDumpOriginMapList);

        return map;
    }

}
