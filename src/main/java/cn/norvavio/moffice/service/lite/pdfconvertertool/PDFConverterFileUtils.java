package cn.norvavio.moffice.service.lite.pdfconvertertool;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Maps a document extension, as FileParser reports it, to the converter type of PDFConverterTool.
 */
public class PDFConverterFileUtils {
    private static final List<String> WRITE_EXTS = Arrays.asList("doc", "docx", "dot", "dotx", "docm", "dotm",
            "wps", "wpt", "rtf", "txt");
    private static final List<String> EXCEL_EXTS = Arrays.asList("xls", "xlsx", "xlt", "xltx", "xlsm", "xltm",
            "xlsb", "et", "ett", "csv");
    private static final List<String> PPT_EXTS = Arrays.asList("ppt", "pptx", "pot", "potx", "pptm", "potm",
            "dps", "dpt");

    /**
     * Gives "write_type", "excel_type" or "ppt_type", and "no_support" for any other extension,
     * such as "pdf" or an empty one.
     */
    public static String parseFiles(String ext) {
        String lower = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
        if (WRITE_EXTS.contains(lower)) {
            return "write_type";
        }
        if (EXCEL_EXTS.contains(lower)) {
            return "excel_type";
        }
        if (PPT_EXTS.contains(lower)) {
            return "ppt_type";
        }
        return "no_support";
    }
}
