package cn.norvavio.moffice.open.sdk.encrypt;

/**
 * Request bodies go through encryptBody before they are sent. No key or scheme is set, so the
 * body is passed through as it is.
 */
public class DefaultObfuscator {

    public byte[] encryptBody(byte[] body) {
        return body;
    }
}
