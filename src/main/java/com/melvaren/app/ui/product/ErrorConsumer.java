/*
 * Reports errors from the SKU fill step. A ServiceException sends its own message, and any other
 * error sends a fixed message. A ServiceException with no message throws NullPointerException
 * instead.
 */
package com.melvaren.app.ui.product;

import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.modservice.exception.ServiceException;

import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

final class ErrorConsumer<T> implements Consumer<Throwable> {

    /**
     * Holds no state, so one shared instance serves every chain.
     */
    public static final ErrorConsumer INSTANCE = new ErrorConsumer<Object>();

    @Override
    public void accept(Throwable throwable) {
        String msg = "填充sku异常";
        if (throwable instanceof ServiceException) {
            msg = throwable.getMessage();
            if (msg == null) {
                Intrinsics.throwNpe();
            }
        }
        ErrorReporter.reportMessage(msg);
    }
}
