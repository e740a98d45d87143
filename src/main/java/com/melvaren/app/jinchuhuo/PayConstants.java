/*
 * Shared defaults: type and status both zero, enabled flag false, as boxed values.
 */
package com.melvaren.app.jinchuhuo;

public final class PayConstants {
    public static final Integer DEFAULT_TYPE = 0;
    public static final Integer DEFAULT_STATUS = 0;
    public static final Boolean DEFAULT_ENABLED = false;

}
