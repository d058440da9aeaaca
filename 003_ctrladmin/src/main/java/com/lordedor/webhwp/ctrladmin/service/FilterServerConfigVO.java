/*
 * Carries filter server settings as strings. When serialised to JSON, null fields are left out,
 * and os, jsonDir and bindataDir are excluded from JSON in both directions, so they can only be
 * set through their setters.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterServerConfigVO {
    private String useUniqueSavePath;
    @JsonIgnore
    private String os;
    @JsonIgnore
    private String jsonDir;
    private String useCacheFile;
    private String uploadPath;
    private String maxJsonSize;
    private String maxUploadSize;
    @JsonIgnore
    private String bindataDir;
    private String loggingPath;
    private String hncPath;
    private String savePath;
    private String tempPath;
    private String pdfaOwnerPassword;
}
