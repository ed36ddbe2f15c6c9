/*
 * Maps file names and paths to MIME type strings. getMimeType is the main path: it takes the
 * lower-cased extension and maps dps/dpt, wps/wpt and et/ett to ppt, doc and xls. It then looks in
 * a small table of macro-enabled and binary Office types, then in the JDK's FileNameMap, then
 * treats listed source and markup extensions as plain text. As a last step, for a file that
 * exists, it falls back to getMIMEType's checks against the MimeType sets.
 */
package cn.norvavio.moffice.util;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;

public class MIMETypeInflate {

    /**
     * Extensions that getMimeType reports as plain text when no other type is found; COMP below is
     * checked the same way.
     */
    public static final String[] OTHER_NOCOMP = { "log", "lrc", "c", "cpp", "h", "asm", "s", "java", "asp", "bat",
    "bas", "prg", "cmd" };

    public static final String[] COMP = { "xml", "htm", "html", "mht", "mhtm", "mhtml" };

    /**
     * Exact, case-sensitive lookup in sMimeMap; returns null for an extension that is not in the
     * table.
     */
    public static String getFileMimeType (String name) {
        return sMimeMap.get(name);
    }

    /**
     * Keys are lower case and values are stored exactly as written, in mixed case.
     */
    private static HashMap<String, String> sMimeMap = new HashMap<String, String>();
    static {
        sMimeMap.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
        sMimeMap.put("dotm", "application/vnd.ms-word.template.macroenabled.12");
        sMimeMap.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        sMimeMap.put("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        sMimeMap.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        sMimeMap.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        sMimeMap.put("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
        sMimeMap.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        sMimeMap.put("potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
        sMimeMap.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
    }

    /**
     * Checks pdf first, then the audio, video, image and archive sets. Media types get wildcard
     * subtypes, and archives get "application/" plus the extension, e.g. "a.7Z" gives
     * "application/7z". Anything else gives null; only the name is read.
     */
    public static String getMIMEType(File file) {
        String extension = pathExtension(file.getName()).toLowerCase();
        String type = null;
        if (extension.equals("pdf"))
            return "application/pdf";
        if (MimeType.Audio.contains(extension))
            return "audio/*";
        if (MimeType.Video.contains(extension))
            return "video/*";
        if (MimeType.Image.contains(extension))
            return "image/*";
        if (MimeType.Archive.contains(extension)) {
            type = "application/" + extension;
        }
        return type;
    }

    public static String getMimeType(String path)
    {
        if (null == path)
            return null;
        String extension = pathExtension(path).toLowerCase();

        if (("dps".equals(extension)) || ("dpt".equals(extension)))
            extension = "ppt";
        else if (("wps".equals(extension)) || ("wpt".equals(extension)))
            extension = "doc";
        else if (("et".equals(extension)) || ("ett".equals(extension)))
            extension = "xls";

        // FileNameMap matches on the extension of a name, so a dummy name such as "Share.xls" is
        // enough.
        String type = "Share." + extension;
        FileNameMap map = URLConnection.getFileNameMap();
        String contentType = getFileMimeType(extension);
        if (contentType == null) {
            contentType = map.getContentTypeFor(type);
        }
        // e.g. "main.cpp" with no other mapping gets the type that FileNameMap gives for a .txt
        // name.
        if (contentType == null && isPlainOtherFileType(path)) {
            contentType = map.getContentTypeFor("Share." + "txt");
        }
        // This fallback needs the file to exist on disk; for a path that does not exist, the
        // result stays null.
        if (contentType == null) {
            File file = new File(path);
            if (file.exists()) {
                contentType = getMIMEType(file);
            }
        }
        return contentType;
    }

    /**
     * Case-insensitive match against both lists.
     */
    public static boolean isPlainOtherFileType(String path) {
        String fileExtension = pathExtension(path).toLowerCase();
        for (String s : OTHER_NOCOMP) {
            if (s.equals(fileExtension)) {
                return true;
            }
        }
        for (String s : COMP) {
            if (s.equals(fileExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the last dot, without the dot, e.g. "/docs/Report.DOCX" gives "DOCX";
     * lower-casing is left to callers. A path with no dot gives "".
     */
    public static String pathExtension(String path)
    {
        // A dot before the last separator gives "", for example "/a.b/file". A trailing
        // dot also gives "".
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < path.lastIndexOf(File.separator))
            return "";
        int length = path.length();
        if ((dotIndex != -1) && (dotIndex != length - 1))
            return path.substring(dotIndex + 1, length);
        return "";
    }
}
