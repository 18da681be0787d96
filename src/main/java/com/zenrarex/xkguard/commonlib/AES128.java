package com.zenrarex.xkguard.commonlib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 with a fixed key and IV; the cipher text travels as Base64 text. Used for the
 * values kept in the preferences.
 */
public class AES128 {
    private static final byte[] key = {
            0x3a, 0x71, 0x0c, 0x5e, 0x29, 0x4b, 0x17, 0x68, 0x52, 0x0f, 0x7d, 0x36, 0x61, 0x24, 0x4e, 0x13 };
    private static final byte[] iv = {
            0x08, 0x1f, 0x2e, 0x3d, 0x4c, 0x5b, 0x6a, 0x79, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x00 };

    private static Cipher getCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Returns "" when the cipher fails.
     */
    public static String Encrypt(String text) {
        try {
            byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * "" (nothing stored) gives "", as does text that does not decrypt.
     */
    public static String Decrypt(String text) {
        if (text.equals(""))
            return "";
        try {
            byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
