package cn.norvavio.io.file.parser.textual.helper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * Guesses from a file's content how to open it, for suffixes that are used for more than one
 * kind of document (a ".doc" saved as a web page, a ".xls" that is a workbook of another format).
 */
public class GuessOpenPattern {
    private static final byte[] OLE2_MAGIC = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
    private static final int OLE2_HEADER_SIZE = 512;
    private static final int OLE2_DIRECTORY_ENTRY_SIZE = 128;
    private static final int TEXT_HEAD_SIZE = 4096;

    /**
     * A compound file is told by its stream names, a zip package by its parts, text by its
     * markup. When the content tells nothing, a spreadsheet suffix gives ET and any other WORD.
     */
    public OpenType guessOpenType(String filePath) {
        OpenType type = null;
        try {
            byte[] head = readHead(filePath);
            if (startsWith(head, OLE2_MAGIC)) {
                type = guessCompoundFile(filePath);
            } else if (head.length >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
                type = guessPackage(filePath);
            } else {
                type = guessText(new String(head, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            // unreadable: decided by the suffix below
        }
        if (type == null) {
            String lower = filePath.toLowerCase(Locale.ROOT);
            type = lower.endsWith(".xls") || lower.endsWith(".xlt") ? OpenType.ET : OpenType.WORD;
        }
        return type;
    }

    private static byte[] readHead(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            byte[] buffer = new byte[TEXT_HEAD_SIZE];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            byte[] head = new byte[length];
            System.arraycopy(buffer, 0, head, 0, length);
            return head;
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Directory entries sit on 128-byte boundaries after the header and begin with the stream
     * name in UTF-16LE: "WordDocument" for a text document, "Workbook" or "Book" for a workbook.
     */
    private static OpenType guessCompoundFile(String filePath) throws IOException {
        byte[] word = "WordDocument\0".getBytes(StandardCharsets.UTF_16LE);
        byte[] workbook = "Workbook\0".getBytes(StandardCharsets.UTF_16LE);
        byte[] book = "Book\0".getBytes(StandardCharsets.UTF_16LE);
        try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
            byte[] entry = new byte[OLE2_DIRECTORY_ENTRY_SIZE];
            long skipped = in.skip(OLE2_HEADER_SIZE);
            while (skipped == OLE2_HEADER_SIZE && readFully(in, entry)) {
                if (startsWith(entry, word)) {
                    return OpenType.WORD;
                }
                if (startsWith(entry, workbook) || startsWith(entry, book)) {
                    return OpenType.ET;
                }
            }
        }
        return null;
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int read;
        while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
            length += read;
        }
        return length == buffer.length;
    }

    private static OpenType guessPackage(String filePath) throws IOException {
        try (ZipFile zip = new ZipFile(filePath)) {
            if (zip.getEntry("word/document.xml") != null) {
                return OpenType.WORD;
            }
            if (zip.getEntry("xl/workbook.xml") != null) {
                return OpenType.ET;
            }
        }
        return null;
    }

    /**
     * Office markup names its application; other markup is a web page.
     */
    private static OpenType guessText(String head) {
        if (head.contains("urn:schemas-microsoft-com:office:excel") || head.contains("progid=\"excel.sheet\"")) {
            return OpenType.ET;
        }
        if (head.contains("urn:schemas-microsoft-com:office:word") || head.contains("progid=\"word.document\"")
                || head.startsWith("{\\rtf")) {
            return OpenType.WORD;
        }
        if (head.contains("<html") || head.contains("<!doctype html") || head.startsWith("mime-version:")) {
            return OpenType.WEB;
        }
        return null;
    }
}
