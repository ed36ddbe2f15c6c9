package cn.norvavio.moffice.open.sdk.interf;

import java.util.List;

/**
 * Pictures to PDF offered by the PDF plugin, built with a Context.
 */
public interface IPicConverterPdf {

    /**
     * Prepares the converter for a run inside a bound service, before buildToPdf.
     */
    void initForService();

    /**
     * Writes one page per picture of files, in order, to pdfFile. Returns the number of pages
     * written, 0 when none.
     */
    int buildToPdf(List<String> files, String pdfFile, int source);
}
