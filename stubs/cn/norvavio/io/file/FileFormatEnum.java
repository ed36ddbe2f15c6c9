// Stand-in for the document engine's file format list (cn.norvavio.io.file.FileFormatEnum), which
// PDFConverterTool reads through FileParser: each format with the extension it is known by.
package cn.norvavio.io.file;

public enum FileFormatEnum {
    DOC("doc"),
    DOCX("docx"),
    RTF("rtf"),
    TXT("txt"),
    XLS("xls"),
    XLSX("xlsx"),
    CSV("csv"),
    PPT("ppt"),
    PPTX("pptx"),
    PDF("pdf"),
    UNKNOWN("");

    private final String ext;

    FileFormatEnum(String ext) {
        this.ext = ext;
    }

    public String getExt() {
        return ext;
    }
}
