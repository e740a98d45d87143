/*
 * Ignores every value it receives; one shared raw instance serves subscriptions of any element
 * type.
 */
package com.melvaren.app.ui.main;

import io.reactivex.functions.Consumer;

/** @noinspection rawtypes*/
final class NoopConsumer<T> implements Consumer<T> {

    public static final NoopConsumer instance = new NoopConsumer();
    @Override
    public void accept(T t) {
    }
}
