package com.renradex.jira.plugins.im.dingtalk;

import com.renradex.jira.plugins.im.wechat.api.AesException;
import com.renradex.jira.plugins.im.wechat.api.WXBizJsonMsgCrypt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DingTalk event-subscription crypto: the same signature and encrypted layout as WeCom's callbacks
 * ({@link WXBizJsonMsgCrypt}, with the owner key (corp id or app key) as the receive id), reported
 * as DingTalkEncryptException.
 */
public class DingCallbackCrypto {

    /** Any failure of the crypto: bad key, signature, cipher text or owner key. */
    public static class DingTalkEncryptException extends Exception {
        public DingTalkEncryptException(String message) {
            super(message);
        }
    }

    private final WXBizJsonMsgCrypt crypt;

    /**
     * @param encodingAesKey the 43-character Base64 key; anything else is refused
     */
    public DingCallbackCrypto(String token, String encodingAesKey, String ownerKey) throws DingTalkEncryptException {
        try {
            this.crypt = new WXBizJsonMsgCrypt(token, encodingAesKey, ownerKey);
        } catch (AesException e) {
            throw failure(e);
        }
    }

    /**
     * Checks the signature, decrypts and checks the owner key.
     *
     * @return the decrypted message
     */
    public String getDecryptMsg(String msgSignature, String timeStamp, String nonce, String encryptMsg) throws DingTalkEncryptException {
        try {
            return crypt.VerifyURL(msgSignature, timeStamp, nonce, encryptMsg);
        } catch (AesException e) {
            throw failure(e);
        }
    }

    /**
     * Encrypts a reply.
     *
     * @return msg_signature, encrypt, timeStamp and nonce
     */
    public Map<String, String> getEncryptedMap(String plaintext, long timeStamp, String nonce) throws DingTalkEncryptException {
        try {
            String encrypt = crypt.encrypt(plaintext);
            String ts = String.valueOf(timeStamp);
            Map<String, String> result = new LinkedHashMap<String, String>();
            result.put("msg_signature", crypt.signature(ts, nonce, encrypt));
            result.put("encrypt", encrypt);
            result.put("timeStamp", ts);
            result.put("nonce", nonce);
            return result;
        } catch (AesException e) {
            throw failure(e);
        }
    }

    private static DingTalkEncryptException failure(AesException e) {
        switch (e.getCode()) {
            case AesException.IllegalAesKey:
                return new DingTalkEncryptException("illegal encodingAesKey");
            case AesException.ValidateSignatureError:
                return new DingTalkEncryptException("signature mismatch");
            case AesException.ComputeSignatureError:
                return new DingTalkEncryptException("signature failed");
            case AesException.IllegalBuffer:
                return new DingTalkEncryptException("illegal decrypted buffer");
            case AesException.ValidateCorpidError:
                return new DingTalkEncryptException("owner key mismatch");
            case AesException.EncryptAESError:
                return new DingTalkEncryptException("encrypt failed");
            default:
                return new DingTalkEncryptException("decrypt failed");
        }
    }
}
