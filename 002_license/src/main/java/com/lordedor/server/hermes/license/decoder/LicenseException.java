/*
 * Checked exception that carries a numeric category code alongside its message. The constructors
 * that take no type default to ETC.
 */
package com.lordedor.server.hermes.license.decoder;

public class LicenseException extends Exception {

    private static final long serialVersionUID = -8545491817504681518L;

    /**
     * Category codes returned by getType.
     */
    public static final int EXPIRED = 1;
    public static final int TRANSACTION = 2;
    public static final int FEATURE = 3;
    public static final int ETC = 9;
    
    private int type;

    public LicenseException(String message) {
        this(message, ETC);
    }

    public LicenseException(String message, int type) {
        super(message);
        this.type = type;
    }

    public LicenseException(String message, int type, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
