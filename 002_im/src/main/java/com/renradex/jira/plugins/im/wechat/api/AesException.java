/*
 * Checked exception raised by the WeChat encryption helpers; it carries one of the negative status
 * codes below and a Chinese message chosen from that code.
 */
package com.renradex.jira.plugins.im.wechat.api;

/**
 * 微信加解密异常类定义
 *
 */
public class AesException extends Exception {

    public final static int OK = 0;
    public final static int ValidateSignatureError = -40001;
    /**
     * ParseJsonError and ParseXmlError share -40002, so either constant yields the same message
     * from getMessage.
     */
    public final static int ParseJsonError = -40002;
    public final static int ParseXmlError = -40002;
    public final static int ComputeSignatureError = -40003;
    public final static int IllegalAesKey = -40004;
    public final static int ValidateCorpidError = -40005;
    public final static int EncryptAESError = -40006;
    public final static int DecryptAESError = -40007;
    public final static int IllegalBuffer = -40008;
    public final static int EncodeBase64Error = -40009;
    public final static int DecodeBase64Error = -40010;
    public final static int GenReturnJsonError = -40011;

    private int code;

    /**
     * Maps a code to its fixed message; OK (0) and any code not listed here fall to the default
     * and give a null message.
     */
    private static String getMessage(int code)
    {
        switch (code)
        {
            case ValidateSignatureError:
                return "签名验证错误";
            case ParseXmlError:
                return "json解析失败";
            case ComputeSignatureError:
                return "sha加密生成签名失败";
            case IllegalAesKey:
                return "SymmetricKey非法";
            case ValidateCorpidError:
                return "corpid校验失败";
            case EncryptAESError:
                return "aes加密失败";
            case DecryptAESError:
                return "aes解密失败";
            case IllegalBuffer:
                return "解密后得到的buffer非法";
            case EncodeBase64Error:
                return "base64加密错误";
            case DecodeBase64Error:
                return "base64解密错误";
            case GenReturnJsonError:
                return "josn生成失败";
            default:
                return null;
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * The constructor is package-private, so only classes in this package can raise the exception.
     * The message is fixed from the code at construction, and getCode returns that code unchanged.
     */
    AesException(int code)
    {
        super(getMessage(code));
        this.code = code;
    }

}
