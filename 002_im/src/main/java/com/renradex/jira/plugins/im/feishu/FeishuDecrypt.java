package com.renradex.jira.plugins.im.feishu;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * Decrypts Feishu's encrypted event body: key = SHA-256 of the encrypt key; the Base64 input is
 * a 16-byte IV followed by AES-256-CBC (PKCS#7) cipher text of UTF-8 JSON.
 */
public class FeishuDecrypt {

    private final String encryptKey;

    public FeishuDecrypt(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * @return the decrypted JSON text; throws on a bad input or a wrong key
     */
    public String decrypt(String base64) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptKey.getBytes(StandardCharsets.UTF_8));
        byte[] data = Base64.getDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
