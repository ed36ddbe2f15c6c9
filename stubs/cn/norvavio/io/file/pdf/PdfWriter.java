// Part of the stand-in for the document engine (used by its PDF export stand-ins): writes a plain
// PDF 1.4 file, one page per call, either lines of text in Helvetica on an A4 page or an RGB
// picture filling a page of its own size.
package cn.norvavio.io.file.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public final class PdfWriter {
    public static final int PAGE_WIDTH = 595;
    public static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 50;
    private static final int FONT_SIZE = 10;
    private static final int LEADING = 12;
    /** Lines of text that fit on one page. */
    public static final int LINES_PER_PAGE = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;
    /** Characters of text that fit on one line (Helvetica averages half its size). */
    public static final int CHARS_PER_LINE = (PAGE_WIDTH - 2 * MARGIN) * 2 / FONT_SIZE;

    /** Body of each object, numbered from 1; 1 is the catalog, 2 the page tree, 3 the font. */
    private final List<byte[]> objects = new ArrayList<>();
    private final List<Integer> pages = new ArrayList<>();

    public PdfWriter() {
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(null);
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Adds an A4 page with the lines from the top left; lines past LINES_PER_PAGE are cut.
     */
    public void addTextPage(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL "
                + MARGIN + " " + (PAGE_HEIGHT - MARGIN) + " Td\n");
        for (int i = 0; i < lines.size() && i < LINES_PER_PAGE; i++) {
            content.append('(').append(escape(lines.get(i))).append(") Tj T*\n");
        }
        content.append("ET");
        int stream = add(stream("", content.toString().getBytes(StandardCharsets.ISO_8859_1)));
        addPage(PAGE_WIDTH, PAGE_HEIGHT, "/Font << /F1 3 0 R >>", stream);
    }

    /**
     * Adds a page of width by height points showing the picture, rgb holding 3 bytes per pixel
     * row by row from the top.
     */
    public void addImagePage(int width, int height, byte[] rgb) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(rgb);
        }
        int image = add(stream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", packed.toByteArray()));
        int content = add(stream("", ascii("q " + width + " 0 0 " + height + " 0 0 cm /Im1 Do Q")));
        addPage(width, height, "/XObject << /Im1 " + image + " 0 R >>", content);
    }

    public void writeTo(File file) throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int page : pages) {
            kids.append(page).append(" 0 R ");
        }
        objects.set(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        try (OutputStream out = new FileOutputStream(file)) {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            pdf.write(ascii("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n"));
            int[] offsets = new int[objects.size()];
            for (int i = 0; i < objects.size(); i++) {
                offsets[i] = pdf.size();
                pdf.write(ascii((i + 1) + " 0 obj\n"));
                pdf.write(objects.get(i));
                pdf.write(ascii("\nendobj\n"));
            }
            int xref = pdf.size();
            StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                table.append(String.format("%010d 00000 n \n", offset));
            }
            table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            pdf.write(ascii(table.toString()));
            pdf.writeTo(out);
        }
    }

    private void addPage(int width, int height, String resources, int content) {
        pages.add(add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                + "] /Resources << " + resources + " >> /Contents " + content + " 0 R >>")));
    }

    private int add(byte[] object) {
        objects.add(object);
        return objects.size();
    }

    private static byte[] stream(String dictionary, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("<< " + dictionary + " /Length " + data.length + " >>\nstream\n"));
        out.writeBytes(data);
        out.writeBytes(ascii("\nendstream"));
        return out.toByteArray();
    }

    /**
     * Escapes the string delimiters; characters outside Latin-1 become '?'.
     */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                out.append('\\');
            }
            out.append(c < 32 ? ' ' : c > 255 ? '?' : c);
        }
        return out.toString();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
