/*
 * Unchecked exception that only carries a message and adds no fields or behavior.
 */
package com.melvaren.lib.common.exception;

public class TooMuchTimeException extends RuntimeException {

    public TooMuchTimeException(String detailMessage) {
        super(detailMessage);
    }

}
