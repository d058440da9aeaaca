/*
 * Lazily created singleton holding two product flags, read from webhwpctrl.properties through
 * Info.init when the instance is built. toProductDto copies the flags into a ProductDto and adds
 * upload size limits taken from ServerInfo. save writes a DTO's flags through Info.save and then
 * reloads the fields.
 */
package com.lordedor.hwpsdkweb.control;

import com.lordedor.hwpsdkweb.control.dto.ProductDto;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductInfo implements Info<ProductDto> {
    private static final String PRODUCT_PROPERTY = "webhwpctrl.properties";
    private static final Logger LOG = LoggerFactory.getLogger(ProductInfo.class);

    /**
     * Holder idiom: the JVM builds the instance once, on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class Singleton {
        private static final ProductInfo instance = new ProductInfo();
    }
    
    public static ProductInfo getInstance() {
        return Singleton.instance;
    }
    
    /**
     * The default "false" holds until a properties file supplies the key.
     */
    private String usedPresidentType = "false";
    private String usedAccessibility = "false";

    private ProductInfo() {
        init(PRODUCT_PROPERTY);
    }

    @Override
    public void initProperties(Properties prop) {
        // A missing key keeps the current value. At construction that is "false".
        usedPresidentType = prop.getProperty(USED_PRESIDENT_TYPE, usedPresidentType);
        usedAccessibility = prop.getProperty(USED_ACCESSIBILITY, usedAccessibility);

        LOG.info("UsedPresidentType : {}", usedPresidentType);
        LOG.info("UsedAccessibility : {}", usedAccessibility);
    }

    @Override
    public void saveProperties(Properties prop, ProductDto dto) {

        // Null DTO fields leave the stored key untouched, so a DTO that sets only one flag changes
        // only that entry.
        if (dto.getUsedPresidentType() != null) {
            prop.setProperty(USED_PRESIDENT_TYPE, dto.getUsedPresidentType());
            LOG.info("UsedPresidentType : {}", dto.getUsedPresidentType());
        }

        if (dto.getUsedAccessibility() != null) {
            prop.setProperty(USED_ACCESSIBILITY, dto.getUsedAccessibility());
            LOG.info("UsedAccessibility : {}", dto.getUsedAccessibility());
        }
    }

    public ProductDto toProductDto() {
        ProductDto dto = new ProductDto();
        // ProductDto와 동기화
        dto.setUsedPresidentType(usedPresidentType);
        dto.setUsedAccessibility(usedAccessibility);
        // 업로드 크기 제한은 ServerInfo 의 값을 쓴다.
        dto.setMaxUploadSize(ServerInfo.getInstance().getMaxUploadSize());
        dto.setMaxFontUploadSize(ServerInfo.getInstance().getMaxFontUploadSize());

        return dto;
    }

    /**
     * Re-reads the file after writing it, so toProductDto reflects what was saved.
     */
    public void save(ProductDto dto) throws IOException {
        save(PRODUCT_PROPERTY, dto);
        init(PRODUCT_PROPERTY);
    }
}
