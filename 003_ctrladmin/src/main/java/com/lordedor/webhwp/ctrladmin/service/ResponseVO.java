/*
 * Generic response body with a result, an error code and an error message; null fields are left
 * out of the JSON.
 */
package com.lordedor.webhwp.ctrladmin.service;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseVO {
    private String result;
    /**
     * Being a primitive, errorCode is never null and so always appears in the JSON, with 0 when
     * unset.
     */
    private int errorCode;
    private String errorMsg;

    /**
     * Leaves errorCode at 0 and errorMsg null, so only result and errorCode are serialized.
     */
    public ResponseVO(String result) {
        this.result = result;
    }
}
