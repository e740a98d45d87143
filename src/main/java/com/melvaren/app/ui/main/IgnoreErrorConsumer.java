/*
 * Error callback that swallows any Throwable, so a failed balance query leaves the cache empty and
 * the view untouched.
 */
package com.melvaren.app.ui.main;

import io.reactivex.functions.Consumer;

/**
 * 忽略所有异常的 Consumer
 */
final class IgnoreErrorConsumer<T> implements Consumer<Throwable> {

    /**
     * The class keeps no state, so one shared instance can serve every subscription.
     */
    public static final IgnoreErrorConsumer INSTANCE = new IgnoreErrorConsumer();

    /**
     * 故意忽略异常
     * @param throwable 异常
     */
    @Override
    public void accept(Throwable throwable) {
    }
}
