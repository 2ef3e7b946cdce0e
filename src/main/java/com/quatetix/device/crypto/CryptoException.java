package com.quatetix.device.crypto;

/**
 * 密码运算异常.
 */
public class CryptoException extends Exception {

    /**
     * Raised by ISDSCrypto and the device layers; the cause constructors keep the underlying error.
     */
    private static final long serialVersionUID = 1L;

    public CryptoException() {
        super();
    }

    /**
     * Profile uses this form, so the underlying I/O or parse error stays reachable through
     * getCause.
     */
    public CryptoException(String mess, Throwable cause) {
        super(mess, cause);
    }

    public CryptoException(String mess) {
        super(mess);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
