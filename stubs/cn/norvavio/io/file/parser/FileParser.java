// Stand-in for the document engine's format detector (cn.norvavio.io.file.parser.FileParser),
// loaded by name in PDFConverterTool: tells a file's format from its content (PDF header, the
// parts of an OOXML zip, the streams of an OLE2 compound file, RTF header, plain text), not from
// its name; only plain text takes the name to tell CSV from TXT.
package cn.norvavio.io.file.parser;

import cn.norvavio.io.file.FileFormatEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

public class FileParser {
    private final File file;

    public FileParser(File file) {
        this.file = file;
    }

    public FileFormatEnum parse() throws IOException {
        byte[] head = new byte[4096];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = Math.max(in.readNBytes(head, 0, head.length), 0);
        }
        String start = new String(head, 0, Math.min(n, 8), StandardCharsets.ISO_8859_1);
        if (start.startsWith("%PDF")) {
            return FileFormatEnum.PDF;
        }
        if (start.startsWith("PK\3\4")) {
            try (ZipFile zip = new ZipFile(file)) {
                if (zip.getEntry("word/document.xml") != null) {
                    return FileFormatEnum.DOCX;
                }
                if (zip.getEntry("xl/workbook.xml") != null) {
                    return FileFormatEnum.XLSX;
                }
                if (zip.getEntry("ppt/presentation.xml") != null) {
                    return FileFormatEnum.PPTX;
                }
            }
            return FileFormatEnum.UNKNOWN;
        }
        if (start.startsWith("\u00d0\u00cf\u0011\u00e0")) {
            // stream names of the compound file's directory, stored as UTF-16LE
            String all = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16LE);
            if (all.contains("WordDocument")) {
                return FileFormatEnum.DOC;
            }
            if (all.contains("Workbook") || all.contains("Book")) {
                return FileFormatEnum.XLS;
            }
            if (all.contains("PowerPoint Document")) {
                return FileFormatEnum.PPT;
            }
            return FileFormatEnum.UNKNOWN;
        }
        if (start.startsWith("{\\rtf")) {
            return FileFormatEnum.RTF;
        }
        for (int i = 0; i < n; i++) {
            if (head[i] == 0) {
                return FileFormatEnum.UNKNOWN;
            }
        }
        return file.getName().toLowerCase().endsWith(".csv") ? FileFormatEnum.CSV : FileFormatEnum.TXT;
    }
}
