package com.renradex.jira.plugins.im.dingtalk;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DingTalk event-subscription crypto. Signature: SHA-1 hex of token, timestamp, nonce and the
 * encrypted text, sorted. Text: Base64 of AES-256-CBC (IV = first 16 key bytes, PKCS#7 padding
 * to 32 bytes) over 16 random bytes, the message length (4 bytes, big-endian), the message and
 * the owner key (corp id or app key).
 */
public class DingCallbackCrypto {

    /** Any failure of the crypto: bad key, signature, cipher text or owner key. */
    public static class DingTalkEncryptException extends Exception {
        public DingTalkEncryptException(String message) {
            super(message);
        }
    }

    private final String token;
    private final byte[] aesKey;
    private final String ownerKey;

    /**
     * @param encodingAesKey the 43-character Base64 key; anything else is refused
     */
    public DingCallbackCrypto(String token, String encodingAesKey, String ownerKey) throws DingTalkEncryptException {
        byte[] key = null;
        try {
            if (encodingAesKey != null && encodingAesKey.length() == 43) {
                key = Base64.getDecoder().decode(encodingAesKey + "=");
            }
        } catch (IllegalArgumentException e) {
            key = null;
        }
        if (key == null || key.length != 32) {
            throw new DingTalkEncryptException("illegal encodingAesKey");
        }
        this.token = token;
        this.aesKey = key;
        this.ownerKey = ownerKey;
    }

    /**
     * Checks the signature, decrypts and checks the owner key.
     *
     * @return the decrypted message
     */
    public String getDecryptMsg(String msgSignature, String timeStamp, String nonce, String encryptMsg) throws DingTalkEncryptException {
        if (!signature(timeStamp, nonce, encryptMsg).equals(msgSignature)) {
            throw new DingTalkEncryptException("signature mismatch");
        }
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encryptMsg));
        } catch (Exception e) {
            throw new DingTalkEncryptException("decrypt failed");
        }
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
        int end = plain.length - pad;
        int length = pad < 1 || pad > 32 || end < 20 ? -1 : ByteBuffer.wrap(plain, 16, 4).getInt();
        if (length < 0 || length > end - 20) {
            throw new DingTalkEncryptException("illegal decrypted buffer");
        }
        if (!new String(plain, 20 + length, end - 20 - length, StandardCharsets.UTF_8).equals(ownerKey)) {
            throw new DingTalkEncryptException("owner key mismatch");
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a reply.
     *
     * @return msg_signature, encrypt, timeStamp and nonce
     */
    public Map<String, String> getEncryptedMap(String plaintext, long timeStamp, String nonce) throws DingTalkEncryptException {
        String encrypt;
        try {
            byte[] msg = plaintext.getBytes(StandardCharsets.UTF_8);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(random);
            out.write(ByteBuffer.allocate(4).putInt(msg.length).array());
            out.write(msg);
            out.write(ownerKey.getBytes(StandardCharsets.UTF_8));
            int pad = 32 - out.size() % 32;
            for (int i = 0; i < pad; i++) {
                out.write(pad);
            }
            encrypt = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(out.toByteArray()));
        } catch (Exception e) {
            throw new DingTalkEncryptException("encrypt failed");
        }
        String ts = String.valueOf(timeStamp);
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("msg_signature", signature(ts, nonce, encrypt));
        result.put("encrypt", encrypt);
        result.put("timeStamp", ts);
        result.put("nonce", nonce);
        return result;
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
        return cipher;
    }

    private String signature(String timeStamp, String nonce, String encrypt) throws DingTalkEncryptException {
        try {
            String[] parts = {token, timeStamp, nonce, encrypt};
            Arrays.sort(parts);
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new DingTalkEncryptException("signature failed");
        }
    }
}
