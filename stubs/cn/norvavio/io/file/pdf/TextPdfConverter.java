// Part of the stand-in for the document engine: the PDF export that each engine plugin offers
// (PDFConverterTool loads one subclass per type). Writes the document's text to a PDF, each page
// of the document (part up to a page break, worksheet, slide) starting a new PDF page, with
// long lines wrapped and long pages continued. A cancel stops the export between pages.
package cn.norvavio.io.file.pdf;

import android.content.Context;

import cn.norvavio.io.file.parser.DocumentText;
import cn.norvavio.moffice.open.sdk.interf.IPdfConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class TextPdfConverter implements IPdfConverter {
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
        try {
            PdfWriter writer = new PdfWriter();
            for (String page : DocumentText.pages(new File(inputFilePath))) {
                List<String> lines = new ArrayList<>();
                for (String line : page.replace("\t", "    ").split("\n", -1)) {
                    do {
                        int end = Math.min(line.length(), PdfWriter.CHARS_PER_LINE);
                        lines.add(line.substring(0, end));
                        line = line.substring(end);
                    } while (!line.isEmpty());
                }
                for (int start = 0; start == 0 || start < lines.size(); start += PdfWriter.LINES_PER_PAGE) {
                    if (cancel) {
                        return false;
                    }
                    writer.addTextPage(lines.subList(start, Math.min(lines.size(), start + PdfWriter.LINES_PER_PAGE)));
                }
            }
            writer.writeTo(output);
            return !cancel;
        } catch (Exception e) {
            output.delete();
            return false;
        }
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
