/*
 * Checked exception for signature service calls such as certificate checks, P1/P7 signing and key
 * export; constructors forward message and cause to Exception.
 */
package com.quatetix.device.crypto;

/**
 * 证书服务异常.
 */
public class SVSException extends Exception {

    private static final long serialVersionUID = 1L;

    public SVSException() {
        super();
    }

    public SVSException(String mess, Throwable cause) {
        super(mess, cause);
    }

    public SVSException(String mess) {
        super(mess);
    }

    public SVSException(Throwable cause) {
        super(cause);
    }
}
