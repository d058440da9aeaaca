/*
 * Unchecked base exception carrying integer errorCode and resultCode fields, both starting at
 * ERROR_UNKNOWN (-1). The constructors are package-private, so code outside the package builds
 * instances through the static controllerException factories. Each factory creates a
 * ControllerException and sets errorCode, using ERROR_ADMIN_GENERAL when no code is passed.
 * Factories that take a cause pass an existing DefaultException through instead of wrapping it
 * again, so the code already set on an inner exception is kept.
 */
package com.lordedor.webhwp.ctrladmin.exception;

public abstract class DefaultException extends RuntimeException implements ErrorCode {
    protected int errorCode = ERROR_UNKNOWN;
    /**
     * No shown code assigns resultCode anything but ERROR_UNKNOWN, so getResultCode returns -1
     * unless a subclass sets it.
     */
    protected int resultCode = ERROR_UNKNOWN;

    DefaultException() {
        super();
    }

    DefaultException(String message) {
        super(message);
        this.errorCode = ERROR_UNKNOWN;
        this.resultCode = ERROR_UNKNOWN;
    }

    DefaultException(Throwable cause) {
        super(cause);
        this.errorCode = ERROR_UNKNOWN;
        this.resultCode = ERROR_UNKNOWN;
    }

    DefaultException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ERROR_UNKNOWN;
        this.resultCode = ERROR_UNKNOWN;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public static DefaultException controllerException(int errorCode) {

        ControllerException controllerException = new ControllerException();
        controllerException.errorCode = errorCode;

        return controllerException;
    }

    public static DefaultException controllerException(int errorCode, String message) {

        ControllerException controllerException = new ControllerException(message);
        controllerException.errorCode = errorCode;

        return controllerException;
    }

    /**
     * An inner DefaultException is returned as the same object and takes parentErrorCode only when
     * its code is the general 5000. For example, cause code 5000 with parent 5010 becomes 5010,
     * while cause code 5011 stays 5011. The cause is changed in place, not copied.
     */
    public static DefaultException controllerException(int parentErrorCode, Throwable cause) {
        if (cause instanceof DefaultException) {
            // 기존 쌓인 Exception 그대로 올린다.
            // 일반 오류(5000)인 경우에만 errorCode를 덮어쓴다.

            DefaultException de = (DefaultException) cause;
            if (de.errorCode == ERROR_ADMIN_GENERAL) {
                de.errorCode = parentErrorCode;
            }
            return de;
        }
        ControllerException controllerException = new ControllerException(cause);
        controllerException.errorCode = parentErrorCode;

        return controllerException;
    }

    public static DefaultException controllerException(String message) {

        ControllerException controllerException = new ControllerException(message);
        controllerException.errorCode = ERROR_ADMIN_GENERAL;

        return controllerException;
    }

    /**
     * When cause is already a DefaultException, the message argument is dropped because the cause
     * is returned unchanged.
     */
    public static DefaultException controllerException(String message, Throwable cause) {

        if (cause instanceof DefaultException) {
            return (DefaultException) cause;
        }

        ControllerException controllerException = new ControllerException(message, cause);
        controllerException.errorCode = ERROR_ADMIN_GENERAL;

        return controllerException;
    }

    public static DefaultException controllerException(Throwable cause) {
        if (cause instanceof DefaultException) {
            return (DefaultException) cause;
        }
        ControllerException controllerException = new ControllerException(cause);
        controllerException.errorCode = ERROR_ADMIN_GENERAL;

        return controllerException;
    }
}
