/*
 * Combines server settings and product settings; @JsonUnwrapped writes both objects' fields at the
 * top level of the JSON.
 */
package com.lordedor.hwpsdkweb.control.dto;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigDto {
    // Flatten 하게 출력
    @JsonUnwrapped
    private InfoDto serverInfo;
    @JsonUnwrapped
    private ProductDto productInfo;
}
