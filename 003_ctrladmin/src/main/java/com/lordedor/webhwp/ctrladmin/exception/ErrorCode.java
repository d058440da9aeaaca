/*
 * Shared integer error codes: 5000 marks a general admin error and -1 an unset code.
 */
package com.lordedor.webhwp.ctrladmin.exception;

public interface ErrorCode {
    int ERROR_ADMIN_GENERAL = 5000;
    int ERROR_ADMIN_TO_FILTER_REQUEST_FAIL = 5010;
    int ERROR_ADMIN_TO_CONTROL_REQUEST_FAIL = 5011;
    int ERROR_UNKNOWN = -1;
}
