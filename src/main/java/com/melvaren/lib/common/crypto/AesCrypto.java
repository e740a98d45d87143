package com.melvaren.lib.common.crypto;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求信封的对称加密: AES/CBC/PKCS5Padding, 以16位的请求id作密钥和向量, 密文为Base64文本.
 * 只依赖JDK, 同步服务的替身(stubs/server)也用这份源码解开信封.
 */
public class AesCrypto {

    private static final String VERSION = "1";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** 信封的版本号, 随请求以 "v" 发送 */
    public static String getVersion() {
        return VERSION;
    }

    /** 新的请求id, 16个字符, 同时是本次请求的密钥 */
    public static String newRequestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static String encrypt(String message, String key) {
        try {
            byte[] data = encryptBytes(message.getBytes(UTF8), key, key);
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            return "";
        }
    }

    /** 解密失败时为空字符串 */
    public static String decrypt(String message, String key) {
        try {
            byte[] data = decryptBytes(Base64.getDecoder().decode(message), key, key);
            return new String(data, UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    public static byte[] encryptBytes(byte[] data, String key, String iv) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public static byte[] decryptBytes(byte[] data, String key, String iv) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(iv.getBytes(UTF8)));
        return cipher;
    }
}
