package com.melvaren.lib.modservice;

import io.reactivex.ObservableEmitter;

/**
 * 手机号规整, 及发送单个结果
 */
public class PhoneNormalizer {

    /**
     * 去掉空格、横线等非数字字符及+86前缀
     */
    public static String normalize(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 13 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    public static <T> void emit(ObservableEmitter<T> emitter, T value) {
        if (!emitter.isDisposed()) {
            emitter.onNext(value);
        }
    }

    public static <T> void emitResult(ObservableEmitter<T> emitter, T value) {
        emit(emitter, value);
        emitter.onComplete();
    }
}
