package com.quatetix.device.crypto;

/**
 * 随机数服务异常.
 */
public class RandomException extends Exception {

    /**
     * Raised by IRandom operations; the cause constructors keep the underlying error.
     */
    private static final long serialVersionUID = 1L;

    public RandomException() {
        super();
    }

    /**
     * Keeps the underlying error as the cause, next to the message text.
     */
    public RandomException(String mess, Throwable cause) {
        super(mess, cause);
    }

    public RandomException(String mess) {
        super(mess);
    }

    public RandomException(Throwable cause) {
        super(cause);
    }
}
