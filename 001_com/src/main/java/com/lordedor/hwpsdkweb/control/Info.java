/*
 * Shared properties-file handling for settings objects. init reads the named file from the
 * per-user conf directory, then /etc, then the classpath, and hands the loaded Properties to the
 * implementor's initProperties. save reloads the current file the same way but without the
 * classpath fallback. It then lets saveProperties merge a DTO into those values and writes the
 * result to the per-user copy. Implementors keep their own state, and the interface holds only key
 * names and a logger.
 */
package com.lordedor.hwpsdkweb.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Info<T> {
    static final Logger LOG = LoggerFactory.getLogger(Info.class);
    
    static final String LICENSE_PATH = "licensePath";

    static final String FONT_PATH = "fontPath";

    static final String LOGGING_PATH = "loggingPath";

    static final String SPELLING_TERMS_PATH = "spellingTermsPath";
    
    static final String ADMIN_IPS = "adminIps";

    static final String USED_PRESIDENT_TYPE = "UsedPresidentType";

    static final String USED_ACCESSIBILITY = "UsedAccessibility";

    default void init(String propsName) {
        InputStream input = null;

        try {
            String home = System.getProperty("user.home");
            File propsFile = new File(home, ".webhwpctrl_v3/conf/" + propsName);
            // The /etc path is used without checking that it exists, so a missing file there
            // raises FileNotFoundException on the next line.
            if (!propsFile.exists())
                propsFile = new File("/etc/webhwpctrl/conf/", propsName);
            input = new FileInputStream(propsFile);
        }
        catch (FileNotFoundException e) {
            LOG.info("FileNotFound : {}", propsName);

            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // getResourceAsStream gives null when the resource is absent. load then fails, the
            // failure is logged, and prop stays empty.
            input = cl.getResourceAsStream(propsName);
        }
        catch (Exception e) {
            LOG.info("InputStream load failed", e);
        }

        Properties prop = new Properties();
        try {
            prop.load(input);
        }
        catch (Exception e) {
            LOG.info("Properties load failed", e);
        }
        finally {
            try {
                if (input != null)
                    input.close();
            }
            catch (IOException e) {
                LOG.info("InputStream close failed", e);
            }
        }

        // initProperties runs even when nothing was loaded. Implementors should read with
        // getProperty(key, default) so an empty Properties keeps their current values.
        initProperties(prop);
    }
    
    public void initProperties(Properties prop);

    default void save(String propsName, T dto) throws FileNotFoundException, IOException {
        InputStream input = null;

        try {
            String home = System.getProperty("user.home");
            File propsFile = new File(home, ".webhwpctrl_v3/conf/" + propsName);
            if (!propsFile.exists())
                propsFile = new File("/etc/webhwpctrl/conf/", propsName);
            input = new FileInputStream(propsFile);
        }
        catch (FileNotFoundException e) {
            // Unlike init, there is no classpath fallback here. With no file on disk, saving
            // starts from empty properties, so only keys the DTO sets get written.
            LOG.info("FileNotFound : {}", propsName);
        }
        catch (Exception e) {
            LOG.info("InputStream load failed", e);
        }

        Properties prop = new Properties();
        try {
            prop.load(input);
        }
        catch (Exception e) {
            LOG.info("Properties load failed", e);
        }
        finally {
            try {
                if (input != null)
                    input.close();
            }
            catch (IOException e) {
                LOG.info("InputStream close failed", e);
            }
        }

        saveProperties(prop, dto);

        OutputStream output = null;

        String home = System.getProperty("user.home");
        // Writes always go to the per-user file, even when the values were read from /etc. The
        // per-user copy then wins on the next read.
        File propsFile = new File(home, ".webhwpctrl_v3/conf/" + propsName);
        if (!propsFile.getParentFile().exists())
            propsFile.getParentFile().mkdirs();

        // Opening this stream truncates any existing file before store writes the merged values.
        output = new FileOutputStream(propsFile);
        try {
            prop.store(output, null);
        } catch (IOException io) {
            throw io;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        
    }
    
    public void saveProperties(Properties prop, T dto);
}
