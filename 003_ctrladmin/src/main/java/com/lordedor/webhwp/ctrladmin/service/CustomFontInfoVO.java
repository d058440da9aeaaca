/*
 * Holds one font's descriptive fields and metrics, read from JSON with unknown properties ignored.
 * Equality and hashing use only fontFamily, so sets and maps treat two entries with the same
 * family as duplicates even when every other field differs.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFontInfoVO {
    private String fontFamily;
    private String fontname; // 폰트 이름
    private String fontKey;
    private String type;
    private String lang; // 폰트 언어
    private String fileName;
    private String category;
    private Boolean isActive;
    private int height = 0;
    private int width = 0;
    private int charset = 0;
    private int flag = 0;
    private int emsquare = 0;
    private int cellheight = 0;
    private int ascent = 0;
    private int descent = 0;
    private int externalLeading = 0;
    private Boolean requireFont = false;
    private List<String> filePathList;
    private String fontType;

    /**
     * Sets only family, name, language and file name. The int metrics stay 0, requireFont stays
     * false, and isActive, filePathList and the other strings stay null.
     */
    public CustomFontInfoVO (String fontFamily, String fontName, String lang, String fileName) {
        this.fontFamily = fontFamily;
        this.fontname = fontName;
        this.lang = lang;
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances whose fontFamily is null compare equal, because Objects.equals treats two
        // nulls as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomFontInfoVO that = (CustomFontInfoVO) o;
        return Objects.equals(fontFamily, that.fontFamily);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fontFamily);
    }
}
