package cn.norvavio.moffice.plugin.app.parser;

public class StringUtil {

    /**
     * The part after the last separator, e.g. "/a/b/report.docx" gives "report.docx".
     */
    public static String getNamePart(String path) {
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(index + 1);
    }

    /**
     * The name part without its extension, e.g. "/a/b/report.docx" gives "report".
     */
    public static String getNamePartWithoutExtension(String path) {
        String name = getNamePart(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
