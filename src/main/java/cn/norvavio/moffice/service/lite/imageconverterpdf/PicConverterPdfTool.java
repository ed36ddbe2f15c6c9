/*
 * Loads a PDF converter class by name through KClassLoader and uses it to turn image paths into a
 * PDF file. Each pdfConverter call builds a new instance, stores it in a volatile static field,
 * initialises it for service use and returns its buildToPdf result; destory only clears that
 * field.
 */
package cn.norvavio.moffice.service.lite.imageconverterpdf;

import android.content.Context;

import cn.norvavio.moffice.open.sdk.interf.IPicConverterPdf;
import cn.norvavio.moffice.plugin.app.parser.KClassLoader;

import java.util.List;

public class PicConverterPdfTool {

    private static final String PicConverterPdfClass = "cn.norvavio.moffice.pdf.controller.load.PicConverterPdf";
    private static volatile IPicConverterPdf picConverterPdfImpl;
    /**
     * Status codes for the conversion callback; the service sends SUCCESS for any positive result
     * and ERROR_CONVERTER_FAILED otherwise.
     */
    public static final int SUCCESS = 11000;
    public static final int ERROR_CONVERTER_FAILED = 11001;

    public static void destory() {
        picConverterPdfImpl = null;
    }

    public static int pdfConverter(List<String> files, String pdfFile,int source, Context context) {
        // Null or empty input returns 0, the same value as a failed load or build, so callers
        // treat both as failure.
        if(files==null || pdfFile==null || files.size()<=0 || pdfFile.isEmpty()){
            return 0;
        }
        try {
            // The class is looked up and constructed with the Context on every call rather than
            // reused from the static field.
            picConverterPdfImpl = (IPicConverterPdf)KClassLoader.newInstance(PicConverterPdfTool.class.getClassLoader(), PicConverterPdfClass, new Class[]{Context.class}, new Object[]{context});
            picConverterPdfImpl.initForService();
            return picConverterPdfImpl.buildToPdf(files,pdfFile,source);
        } catch (Exception e) {
            return 0;
        }
    }

}
