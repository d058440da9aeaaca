/*
 * Bean for one font entry: its names, file details and metrics, read by Jackson with unknown JSON
 * properties ignored. It also locates the customfont.json file that lists such entries.
 * getFontInfoPath tries the per-user copy under the home directory, then the system-wide copy
 * under /etc. When neither exists, it copies the bundled classpath resource into the per-user
 * location, so later calls find that copy.
 */
package com.lordedor.hwpsdkweb.control;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFontInfo {
    private static final String CUSTOM_FONT="customfont.json";
	private String fontname;
	private String lang;
	private String fontFamily;
	private String fontKey;
	private String type;
	private String fileName;
	private String category;
	private Boolean isActive;
	
	/**
	 * Metric fields default to zero when the JSON omits them.
	 */
	private int height=0;
    private int width=0;
    private int charset=0;
    private int emsquare=0;
    private int cellheight=0;
    private int ascent=0;
    private int descent=0;
    private int externalLeading=0;
    private int flag=0;
    private Boolean requireFont=false;
    
    private List<String> filePathList;
    private String fontType;

	public static Path getFontInfoPath() {
        Path webhwpctrlHomePath = null;
        try {
            String home = System.getProperty("user.home");
            File fontInfoFile = new File(home, ".webhwpctrl_v3/customfont/" + CUSTOM_FONT); 
            if (!fontInfoFile.exists())
                fontInfoFile = new File("/etc/webhwpctrl/customfont/", CUSTOM_FONT);
            
            // fallback: classpath에서 폰트 복사
            if (!fontInfoFile.exists()) {
                ClassPathResource classPathResource = new ClassPathResource(CUSTOM_FONT);

                // The copy target is always the per-user path, never /etc, so the home directory
                // must be writable for the fallback to work.
                fontInfoFile = new File(home, ".webhwpctrl_v3/customfont/" + CUSTOM_FONT);
                Files.createDirectories(fontInfoFile.getParentFile().toPath());
                try (InputStream in = classPathResource.getInputStream();
                     OutputStream out = new FileOutputStream(fontInfoFile)) {
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                    // This rethrow is caught by the outer handler below, so it never reaches the
                    // caller.
                    throw new IOException("Failed to copy font from classpath: " + CUSTOM_FONT, e);
                }
            }

            webhwpctrlHomePath = Paths.get(fontInfoFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webhwpctrlHomePath;
    }
}
