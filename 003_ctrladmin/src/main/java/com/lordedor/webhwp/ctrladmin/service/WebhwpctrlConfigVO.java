/*
 * Binds config through Jackson and omits null fields on output. The JSON key "UsedAccessibility"
 * maps to usedAccessibility.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebhwpctrlConfigVO {


    private String loggingPath;
    private String licensePath;

    @JsonProperty("UsedAccessibility")
    private String usedAccessibility;

    private String addonsPath;

}
