/*
 * Checked exception for device management calls such as COS login, key import or generation, and
 * backup; every constructor just forwards its message and cause to Exception.
 */
package com.quatetix.device.crypto;

/**
 * COS发行过程中异常信息提醒；通常在初始化COS信息和其他相关管理信息时提醒
 */
public class MgrException extends Exception {
    private static final long serialVersionUID = 1L;
    public MgrException() {
        super();
    }

    public MgrException(String message, Throwable cause) {
        super(message, cause);
    }

    public MgrException(String message) {
        super(message);
    }

    public MgrException(Throwable cause) {
        super(cause);
    }
    
}
