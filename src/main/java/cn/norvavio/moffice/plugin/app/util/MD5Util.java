package cn.norvavio.moffice.plugin.app.util;

import java.nio.charset.StandardCharsets;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes; null for null.
     */
    public static String getMD5(String text) {
        if (text == null) {
            return null;
        }
        return FileUtil.toHex(FileUtil.md5Digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
