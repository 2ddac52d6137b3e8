package com.nordevan.dcworks.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the payload of an enrollment code (the text between "[>" and "<]"): Base64 of a 16-byte
 * IV followed by the AES/CBC/PKCS5Padding encryption, under the app's 256-bit key, of the UTF-8
 * JSON of an EnrollmentBarcode.
 */
public class AESDecoder {

    private static final byte[] KEY = "1U3OosCrHzMBTFVsr+Kv6rm1DrohX3Qf".getBytes(StandardCharsets.US_ASCII);

    /**
     * Throws on a payload that is not Base64, is shorter than the IV, or does not decrypt.
     */
    public String decodeAndDecrypt(String payload) throws Exception {
        byte[] data = Base64.decode(payload, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
