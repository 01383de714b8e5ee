package com.renradex.jira.plugins.im.wechat.api;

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

/**
 * Checks, decrypts and encrypts WeCom callback messages (DingTalk's callbacks use the same scheme).
 * Signature: SHA-1 hex of token, timestamp, nonce and the encrypted text, sorted. Text: Base64 of
 * AES-256-CBC (IV = first 16 key bytes, PKCS#7 padding to 32 bytes) over 16 random bytes, the
 * message length (4 bytes, big-endian), the message and the receive id.
 */
public class WXBizJsonMsgCrypt {

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    /**
     * @param encodingAesKey the 43-character Base64 key; anything else gives IllegalAesKey
     */
    public WXBizJsonMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        byte[] key = null;
        try {
            if (encodingAesKey != null && encodingAesKey.length() == 43) {
                key = Base64.getDecoder().decode(encodingAesKey + "=");
            }
        } catch (IllegalArgumentException e) {
            key = null;
        }
        if (key == null || key.length != 32) {
            throw new AesException(AesException.IllegalAesKey);
        }
        this.token = token;
        this.aesKey = key;
        this.receiveId = receiveId;
    }

    /**
     * Verifies the signature over echoStr, decrypts it and checks the receive id.
     *
     * @return the decrypted message
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr) throws AesException {
        if (!signature(timeStamp, nonce, echoStr).equals(msgSignature)) {
            throw new AesException(AesException.ValidateSignatureError);
        }
        byte[] encrypted;
        try {
            encrypted = Base64.getDecoder().decode(echoStr);
        } catch (IllegalArgumentException e) {
            throw new AesException(AesException.DecodeBase64Error);
        }
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(encrypted);
        } catch (Exception e) {
            throw new AesException(AesException.DecryptAESError);
        }
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
        int end = plain.length - pad;
        if (pad < 1 || pad > 32 || end < 20) {
            throw new AesException(AesException.IllegalBuffer);
        }
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        if (length < 0 || length > end - 20) {
            throw new AesException(AesException.IllegalBuffer);
        }
        String id = new String(plain, 20 + length, end - 20 - length, StandardCharsets.UTF_8);
        if (!id.equals(receiveId)) {
            throw new AesException(AesException.ValidateCorpidError);
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a reply in the layout above, with 16 fresh random bytes.
     *
     * @return the Base64 text
     */
    public String encrypt(String plaintext) throws AesException {
        try {
            byte[] msg = plaintext.getBytes(StandardCharsets.UTF_8);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(random);
            out.write(ByteBuffer.allocate(4).putInt(msg.length).array());
            out.write(msg);
            out.write(receiveId.getBytes(StandardCharsets.UTF_8));
            int pad = 32 - out.size() % 32;
            for (int i = 0; i < pad; i++) {
                out.write(pad);
            }
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(out.toByteArray()));
        } catch (Exception e) {
            throw new AesException(AesException.EncryptAESError);
        }
    }

    /** SHA-1 hex of the token, timestamp, nonce and encrypted text, sorted. */
    public String signature(String timeStamp, String nonce, String encrypt) throws AesException {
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
            throw new AesException(AesException.ComputeSignatureError);
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
        return cipher;
    }
}
