/*
 * Holds server paths, upload limits and a download-token lifetime in minutes. Lombok generates the
 * accessors, and Jackson skips adminIps in JSON.
 */
package com.lordedor.hwpsdkweb.control.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InfoDto {
    private String licensePath;
    private String fontPath;
    private String loggingPath;
    private String spellingTermsPath;
    @JsonIgnore
    private String adminIps;

    private int maxUploadSize;
    private int maxFontUploadSize;
    // 다운로드 토큰 만료 시간 (분)
    private int downloadTokenExpireMinutes;
    private String tempFileSavePath;
}
