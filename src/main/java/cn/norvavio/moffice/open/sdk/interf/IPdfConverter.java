package cn.norvavio.moffice.open.sdk.interf;

/**
 * Document to PDF export offered by each engine plugin (writer, sheet, presentation), built with
 * a Context.
 */
public interface IPdfConverter {

    /**
     * Prepares the converter for a run inside a bound service, before convertToPdf.
     */
    void initForService();

    boolean convertToPdf(String inputFilePath, String outputFilePath);

    /**
     * Whether a cancel was already asked for the running conversion.
     */
    boolean getCancelConvert();

    void cancelConvert();
}
