/* Stand-in for TakePhoto (com.jph.takephoto.model): a failed take. */
package com.jph.takephoto.model;

public class TException extends Exception {

    public TException(String message) {
        super(message);
    }
}
