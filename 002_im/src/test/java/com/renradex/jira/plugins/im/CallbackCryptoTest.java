/*
 * Builds encrypted callback bodies in each platform's format and checks that the decryption
 * helpers recover the plain text and refuse altered input. WeCom and DingTalk share one scheme, so
 * both use the same 43-character key with a fixed token, timestamp and nonce. Each failure is
 * provoked by changing a single input: the signature, the receive id or the key. The Feishu case
 * encrypts by hand with AES-CBC under a SHA-256 key and puts a fixed IV before the cipher text,
 * the layout FeishuDecrypt reads back.
 */
package com.renradex.jira.plugins.im;

import com.renradex.jira.plugins.im.dingtalk.DingCallbackCrypto;
import com.renradex.jira.plugins.im.feishu.FeishuDecrypt;
import com.renradex.jira.plugins.im.wechat.api.AesException;
import com.renradex.jira.plugins.im.wechat.api.WXBizJsonMsgCrypt;
import com.renradex.jira.plugins.im.wechat.api.XMLParse;
import org.junit.Test;
import org.w3c.dom.Document;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * Encrypts callback payloads the way each platform does and checks that the helpers decrypt
 * them and refuse tampered ones.
 */
public class CallbackCryptoTest {

    /**
     * Both keys are 43 characters, the only length WXBizJsonMsgCrypt accepts. With one "="
     * appended, each decodes to the 32 bytes it needs.
     */
    private static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    private static final String OTHER_KEY = "GFEDCBA9876543210zyxwvutsrqponmlkjihgfedcba";

    /**
     * Turns success or failure into a code, so a test can compare AesException codes directly. The
     * timestamp and nonce are fixed to the ones the tests sign with.
     */
    private static int wechatCode(String signature, String encrypted, String corpId) {
        try {
            new WXBizJsonMsgCrypt("tok", KEY, corpId).VerifyURL(signature, "1700000000", "n1", encrypted);
            return AesException.OK;
        } catch (AesException e) {
            return e.getCode();
        }
    }

    @Test
    public void wechatDecryptsEventAndRefusesBadSignatureOrCorp() throws Exception {
        String xml = "<xml><Event><![CDATA[sys_approval_change]]></Event>"
                + "<ApprovalInfo><SpNo>202401010001</SpNo><SpStatus>2</SpStatus></ApprovalInfo></xml>";
        // Encrypted for receive id corp1 and signed with the same token, timestamp and nonce the
        // verifier is given. The two failing calls below therefore differ from the good one in
        // exactly one input.
        String enc = PlatformCrypto.encrypt(KEY, xml, "corp1");
        String sig = PlatformCrypto.sign("tok", "1700000000", "n1", enc);
        Document doc = XMLParse.parseXml(new WXBizJsonMsgCrypt("tok", KEY, "corp1").VerifyURL(sig, "1700000000", "n1", enc));
        assertEquals("sys_approval_change", XMLParse.getByPath(doc, "Event"));
        assertEquals("2", XMLParse.getByPath(doc, "ApprovalInfo/SpStatus"));
        assertNull(XMLParse.getByPath(doc, "CreateTime"));
        // The signature is checked before decryption, so "bad" fails there. The right signature
        // with corp2 decrypts fine and then fails the receive-id comparison.
        assertEquals(AesException.ValidateSignatureError, wechatCode("bad", enc, "corp1"));
        assertEquals(AesException.ValidateCorpidError, wechatCode(sig, enc, "corp2"));
    }

    @Test
    public void dingtalkDecryptsAndRefusesWrongKey() throws Exception {
        String msg = "{\"EventType\":\"check_url\"}";
        String enc = PlatformCrypto.encrypt(KEY, msg, "appkey");
        String sig = PlatformCrypto.sign("tok", "1700000000", "n1", enc);
        assertEquals(msg, new DingCallbackCrypto("tok", KEY, "appkey").getDecryptMsg(sig, "1700000000", "n1", enc));
        try {
            // The signature was computed with no AES key, so it still matches here. The expected
            // refusal must therefore come from a step that depends on the key.
            new DingCallbackCrypto("tok", OTHER_KEY, "appkey").getDecryptMsg(sig, "1700000000", "n1", enc);
            fail("wrong key accepted");
        } catch (DingCallbackCrypto.DingTalkEncryptException expected) {
            // refused
        }
    }

    @Test
    public void dingtalkReplyIsSignedAndDecryptable() throws Exception {
        DingCallbackCrypto crypto = new DingCallbackCrypto("tok", KEY, "appkey");
        // The fixed timestamp and nonce make the reply's signature reproducible. It is then
        // compared with an independently computed one and decrypted back.
        Map<String, String> reply = crypto.getEncryptedMap("success", 1700000000L, "n2");
        assertEquals("1700000000", reply.get("timeStamp"));
        assertEquals(PlatformCrypto.sign("tok", "1700000000", "n2", reply.get("encrypt")), reply.get("msg_signature"));
        assertEquals("success", crypto.getDecryptMsg(reply.get("msg_signature"), "1700000000", "n2", reply.get("encrypt")));
    }

    @Test
    public void feishuDecryptsAndRefusesWrongKey() throws Exception {
        String json = "{\"challenge\":\"abc\"}";
        // Derives the key as SHA-256 of the encrypt key, as FeishuDecrypt does. The fixed 16-byte
        // IV is prepended because decrypt reads the first 16 bytes as the IV.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8));
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = c.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] all = ByteBuffer.allocate(16 + body.length).put(iv).put(body).array();
        String enc = Base64.getEncoder().encodeToString(all);
        assertEquals(json, new FeishuDecrypt("secret").decrypt(enc));
        try {
            // decrypt declares only Exception, so any exception thrown by the wrong derived key
            // counts as a refusal.
            new FeishuDecrypt("other").decrypt(enc);
            fail("wrong key accepted");
        } catch (Exception expected) {
            // refused
        }
    }
}
