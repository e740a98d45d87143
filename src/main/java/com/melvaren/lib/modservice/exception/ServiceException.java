/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.melvaren.lib.modservice.exception;

/**
 * 服务异常
 */

public class ServiceException extends RuntimeException {

    public ServiceException(String msg) {
        super(msg);
    }


}
