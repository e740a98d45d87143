package com.melvaren.lib.modservice

import io.reactivex.ObservableEmitter

/**
 * 发送列表结果并结束
 */
fun <T> emitList(emitter: ObservableEmitter<List<T>>, list: List<T>) {
    if (!emitter.isDisposed) {
        emitter.onNext(list)
        emitter.onComplete()
    }
}
