/*
 * Holds shared constants for the plugin app. These are hidden folder names, the intent extra key
 * for a file path, two timing keys, and a language code. A static block works out the language
 * code once, when the class is first loaded, from the device's default locale.
 */
package cn.norvavio.moffice.plugin.app;

import android.text.TextUtils;

import java.util.Locale;

public class Define {
    
    public static final String tempFilePath = ".temp/";
    public static final String backupFilePath = ".backup/";
    public static final String saveFilePath = ".save/";
    public static final String recycleFilePath = ".recycle/";
    
    //KEY
    public static final String FILEPATH = "FILEPATH";
    
    public static final String OPEN_FILE_TIME = "open_file_time";
    public static final String OPEN_FILE_COST = "open_file_cost";
    
    //language code
    public static String languageCode = "es";// 设置默认语言 spanish

    static {
        // Builds a lowercase language-country tag such as "en-us" from the default locale, then
        // reduces it to a bare language code for the languages listed below.
        String lc = Locale.getDefault().getLanguage();
        String cc = Locale.getDefault().getCountry();

        // An empty language keeps the "es" default. So an empty language with country "US" gives
        // "es-us", which the chain below turns back into "es".
        if (!TextUtils.isEmpty(lc)) {
            languageCode = lc.toLowerCase();
        }
        if (!TextUtils.isEmpty(cc)) {
            languageCode = languageCode + "-" + cc.toLowerCase();
        }

        // Each listed prefix maps to just its language code, e.g. "de-at" becomes "de". Any other
        // tag, such as "pt-br", is left as the full language-country string.
        if (languageCode.startsWith("hi"))
            languageCode = "hi"; //hind
        else if (languageCode.startsWith("in"))
            languageCode = "in";
        else if (languageCode.startsWith("ru"))
            languageCode = "ru"; // russian
        else if (languageCode.startsWith("iw"))
            languageCode = "iw"; // he oldcode 希伯来语
        else if (languageCode.startsWith("it"))
            languageCode = "it"; // 意大利语
        else if (languageCode.startsWith("es"))
            languageCode = "es"; //spanish 西班牙
        else if (languageCode.startsWith("ms"))
            languageCode = "ms"; //马来
        else if (languageCode.startsWith("ar"))
            languageCode = "ar";//阿拉伯语
        else if (languageCode.startsWith("bs"))
            languageCode = "bs";// 波斯尼亚文
        else if (languageCode.startsWith("de"))
            languageCode = "de";//德语 de
        else if (languageCode.startsWith("en"))
            languageCode = "en";
        else if (languageCode.startsWith("fr"))
            languageCode = "fr";// 法语
        else if (languageCode.startsWith("ko"))
            languageCode = "ko";// 韩语
        else if (languageCode.startsWith("mk"))
            languageCode = "mk";// 马塞多尼亚
        else if (languageCode.startsWith("nl"))
            languageCode = "nl";// 荷兰语
        else if (languageCode.startsWith("sr"))
            languageCode = "sr";// 塞尔维亚
    }
}
