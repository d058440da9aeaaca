package com.lordedor.hwpsdkweb.control.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponseDto {
    private boolean result;
    private String errorCode;
    private String errorMsg;
}
