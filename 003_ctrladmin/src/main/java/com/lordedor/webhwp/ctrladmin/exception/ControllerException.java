/*
 * Concrete exception created by DefaultException's static factories; its package-private
 * constructors keep creation inside this package.
 */
package com.lordedor.webhwp.ctrladmin.exception;

public class ControllerException extends DefaultException {
	ControllerException() {
		super();
	}

	ControllerException(String message) {
		super(message);
	}

	ControllerException(String message, Throwable cause) {
		super(message, cause);
	}

	ControllerException(Throwable cause) {
		super(cause);
	}
}
