/*
 * Holds product flags and upload limits. The two flag strings use capitalized JSON names, while
 * the limits keep their field names.
 */
package com.lordedor.hwpsdkweb.control.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductDto {
    @JsonProperty("UsedPresidentType")
    private String usedPresidentType;
    @JsonProperty("UsedAccessibility")
    private String usedAccessibility;
    private int maxUploadSize;
    private int maxFontUploadSize;
}
