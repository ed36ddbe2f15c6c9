// Part of the stand-in for the document engine: the PDF export that each engine plugin offers
// (PDFConverterTool loads one subclass per type). Writes the document's text to a PDF, each page
// of the document (part up to a page break, worksheet, slide) starting a new PDF page, with
// long lines wrapped and long pages continued, in Helvetica on A4; PDFBox writes the PDF. A cancel
// stops the export between pages.
package cn.norvavio.io.file.pdf;

import android.content.Context;

import cn.norvavio.io.file.parser.DocumentText;
import cn.norvavio.moffice.open.sdk.interf.IPdfConverter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TextPdfConverter implements IPdfConverter {
    private static final int MARGIN = 50;
    private static final int FONT_SIZE = 10;
    private static final int LEADING = 12;
    /** Lines of text that fit on one page. */
    private static final int LINES_PER_PAGE = (int) (PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING;
    /** Characters of text that fit on one line (Helvetica averages half its size). */
    private static final int CHARS_PER_LINE = (int) (PDRectangle.A4.getWidth() - 2 * MARGIN) * 2 / FONT_SIZE;

    private volatile boolean cancel;

    protected TextPdfConverter(Context context) {
    }

    @Override
    public void initForService() {
        cancel = false;
    }

    @Override
    public boolean convertToPdf(String inputFilePath, String outputFilePath) {
        File output = new File(outputFilePath);
        try (PDDocument pdf = new PDDocument()) {
            for (String page : DocumentText.pages(new File(inputFilePath))) {
                List<String> lines = new ArrayList<>();
                for (String line : page.replace("\t", "    ").split("\n", -1)) {
                    do {
                        int end = Math.min(line.length(), CHARS_PER_LINE);
                        lines.add(line.substring(0, end));
                        line = line.substring(end);
                    } while (!line.isEmpty());
                }
                for (int start = 0; start == 0 || start < lines.size(); start += LINES_PER_PAGE) {
                    if (cancel) {
                        return false;
                    }
                    addPage(pdf, lines.subList(start, Math.min(lines.size(), start + LINES_PER_PAGE)));
                }
            }
            pdf.save(output);
            return !cancel;
        } catch (Exception e) {
            output.delete();
            return false;
        }
    }

    /** Adds an A4 page with the lines from the top left. */
    private static void addPage(PDDocument pdf, List<String> lines) throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        pdf.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, FONT_SIZE);
            content.setLeading(LEADING);
            content.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
            for (String line : lines) {
                content.showText(encodable(line));
                content.newLine();
            }
            content.endText();
        }
    }

    /** The line with each character that the font's WinAnsi encoding lacks replaced by '?'. */
    private static String encodable(String line) {
        StringBuilder out = new StringBuilder();
        line.codePoints().forEach(c -> {
            String s = new String(Character.toChars(c));
            try {
                PDType1Font.HELVETICA.encode(s);
                out.append(s);
            } catch (IOException | IllegalArgumentException e) {
                out.append('?');
            }
        });
        return out.toString();
    }

    @Override
    public boolean getCancelConvert() {
        return cancel;
    }

    @Override
    public void cancelConvert() {
        cancel = true;
    }
}
