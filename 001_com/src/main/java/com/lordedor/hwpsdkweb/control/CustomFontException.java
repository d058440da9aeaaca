/*
 * Unchecked exception that carries a numeric error code. The static factories create an instance
 * and then overwrite errorCode, while resultCode stays ERROR_FONT whatever code is passed.
 */
package com.lordedor.hwpsdkweb.control;

import lombok.Getter;

public class CustomFontException extends RuntimeException implements ErrorCode {
    @Getter
    protected int errorCode = ERROR_FONT;
    
    @Getter
    protected int resultCode = ERROR_FONT;

    CustomFontException() {
    }
    
    CustomFontException(String msg) {
        super(msg);
    }

    CustomFontException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Only errorCode is replaced, and the message stays null. Use the two-argument factory when
     * callers need text.
     */
    public static CustomFontException controllerException(int errCode) {
        CustomFontException ex = new CustomFontException();
        ex.errorCode = errCode;
        return ex;
    }

    public static CustomFontException controllerException(int errCode, String msg) {
        CustomFontException ex = new CustomFontException(msg);
        ex.errorCode = errCode;
        return ex;
    }
    
    
}
