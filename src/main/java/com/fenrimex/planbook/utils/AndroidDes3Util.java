/*
 * Turns Base64 text back into a UTF-8 string: the text is decoded to bytes, then decrypted with
 * Triple DES in CBC mode under the fixed key and IV, with the padding stripped.
 */
package com.fenrimex.planbook.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES (DESede/CBC/PKCS5Padding) over Base64: decodes what the web page encoded.
 */
public class AndroidDes3Util {

    private static final String SECRET_KEY = "YOUR_SECRET_KEY_24_BYTES";
    private static final String IV = "YOUR_IV_";

    public static String decode(String encryptText) throws Exception {
        // DESedeKeySpec takes the first 24 key bytes and throws InvalidKeyException if there are
        // fewer.
        DESedeKeySpec spec = new DESedeKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // CBC with a DES-family cipher needs an 8-byte IV, its block size.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(spec),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        byte[] decrypted = cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
