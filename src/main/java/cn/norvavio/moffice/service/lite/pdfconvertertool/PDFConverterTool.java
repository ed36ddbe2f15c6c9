/*
 * A static, process-wide engine used by both services: it detects a file's format by reflection,
 * picks and caches a writer, spreadsheet or presentation converter loaded by class name, runs the
 * conversion, and returns an integer status code. State is shared through static fields: the
 * cached converter and its type, the converter and input path of the conversion in progress (which
 * cancelConvert reads), and a finished flag that blocks new conversions. pdfConverter clears the
 * in-progress fields when it returns, so cancelling only has an effect during a conversion, and
 * destory resets the cache.
 */
package cn.norvavio.moffice.service.lite.pdfconvertertool;

import android.content.Context;
import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.interf.IPdfConverter;
import cn.norvavio.moffice.plugin.app.parser.KClassLoader;

import java.io.File;
import java.lang.reflect.Method;

public class PDFConverterTool {
    private static final String DocumentsClass = "cn.norvavio.moffice.writer.service.impl.DocumentsImpl";
    private static final String EXCEL_PDFConverterImpl = "cn.norvavio.moffice.spreadsheet.control.pdf.PdfHelper";
    private static final String FileFormatEnumClass = "cn.norvavio.io.file.FileFormatEnum";
    private static final String FileFormatEum_getExt_Methor = "getExt";
    private static final String FileParserClass = "cn.norvavio.io.file.parser.FileParser";
    private static final String FileParser_parser_Methor = "parse";
    private static final String FontHostClass = "cn.norvavio.font.FontHost";
    private static final String FontHost_LoadFontCache_Methor = "loadFontCache";
    private static final String PPT_PDFConverterImpl = "cn.norvavio.moffice.presentation.control.pdf.PdfHelper";
    private static final String WRITE_PDFConverterImpl = "cn.norvavio.moffice.writer.service.impl.DocumentImpl";
    /**
     * Public status codes sent to clients; ConverterFinished means the finished flag was set when
     * pdfConverter was called.
     */
    public static final int ConverterFinished = 10014;
    public static final int Authority_Fail = 10016;
    public static final int PARSE_URI_FAIL = 10015;
    public static final int Success = 11000;
    /**
     * Codes returned by cancelConvert; the 1001x codes below come from pdfConverter.
     */
    private static final int CancelConverSuccess = 20000;
    private static final int CancelConverError = 20004;
    private static final int CancelConvering = 20005;
    private static final int CancelFilePathError = 20006;
    private static final int CancelConverException = 20008;
    private static final int FormatError = 10010;
    private static final int ExceptionErrot = 10011;
    private static final int FileError = 10012;
    private static final int ConverterError = 10013;


    /**
     * Reused across conversions as long as the detected type matches lastType.
     */
    private static Object PDFConverterInstance;
    private static String lastType = "";
    /**
     * volatile because binder threads set it while conversion threads read it in pdfConverter.
     */
    private static volatile boolean mIsFinished = false;
    /**
     * Set only for the length of one pdfConverter call, so cancelConvert on another thread can
     * reach the running converter.
     */
    private static volatile IPdfConverter pdfConverterImpl;
    private static volatile String mInputFilePath;

    /**
     * Calls the font host's static loadFontCache by reflection, logging any failure instead of
     * throwing.
     */
    private static void loadFontCache() {
        try {
            ClassLoader classLoader = PDFConverterTool.class.getClassLoader();
            Class<?> fontHost = classLoader.loadClass(FontHostClass);
            Method loadFontCacheFile = fontHost.getDeclaredMethod(FontHost_LoadFontCache_Methor);
            loadFontCacheFile.setAccessible(true);
            loadFontCacheFile.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps the cached converter unless the document type changed; without a class loader the cached one is returned.
    private static IPdfConverter getPDFConverterImpl(String type, Context context) {
        // When nothing is cached or the type changed, each branch builds a new instance through
        // KClassLoader using the Context constructor; any type other than the three known ones
        // returns null.
        if (type.equals("write_type")) {
            if (PDFConverterInstance == null || isNeedInit(type)) {
                ClassLoader loader = PDFConverterTool.class.getClassLoader();
                if (loader != null) {
                    PDFConverterInstance = KClassLoader.newInstance(loader, WRITE_PDFConverterImpl, new Class[]{Context.class}, context);
                }
            }
        } else if (type.equals("excel_type")) {
            if (PDFConverterInstance == null || isNeedInit(type)) {
                ClassLoader loader = PDFConverterTool.class.getClassLoader();
                if (loader != null) {
                    PDFConverterInstance = KClassLoader.newInstance(loader, EXCEL_PDFConverterImpl, new Class[]{Context.class}, context);
                }
            }
        } else if (!type.equals("ppt_type")) {
            return null;
        } else {
            if (PDFConverterInstance == null || isNeedInit(type)) {
                ClassLoader loader = PDFConverterTool.class.getClassLoader();
                if (loader != null) {
                    PDFConverterInstance = KClassLoader.newInstance(loader, PPT_PDFConverterImpl, new Class[]{Context.class}, context);
                }
            }
        }
        return (IPdfConverter) PDFConverterInstance;
    }

    /**
     * True when no type has been recorded or the type differs. For example, lastType "excel_type"
     * with type "write_type" gives true and a new converter, while two writer files in a row give
     * false and the converter is reused.
     */
    private static boolean isNeedInit(String type) {
        if (!lastType.isEmpty() && type.equals(lastType)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the file parser for the path by reflection, calls parse, and reads the extension from
     * the returned format enum value. Returns an empty string for a null or empty path and for any
     * failure while loading or invoking.
     */
    private static String getFormat(String inputFilePath) {
        if (!(inputFilePath == null || TextUtils.isEmpty(inputFilePath))) {
            try {
                try {
                    File f = new File(inputFilePath);
                    ClassLoader classLoader = PDFConverterTool.class.getClassLoader();
                    Class<?> fileParse = classLoader.loadClass(FileParserClass);
                    Object fileParseObject = fileParse.getConstructor(new Class[]{File.class}).newInstance(new Object[]{f});
                    Method parserMethod = fileParse.getMethod(FileParser_parser_Methor, new Class[0]);
                    parserMethod.setAccessible(true);
                    Object fileFormatEnumObject = parserMethod.invoke(fileParseObject, new Object[0]);
                    Class<?> fileFormatEnum = classLoader.loadClass(FileFormatEnumClass);
                    Method formatMethod = fileFormatEnum.getDeclaredMethod(FileFormatEum_getExt_Methor, new Class[0]);
                    formatMethod.setAccessible(true);
                    return (String) formatMethod.invoke(fileFormatEnumObject, new Object[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Throwable th) {
            }
        }
        return "";
    }

    /**
     * Resets the cache and in-progress state so the next conversion builds a fresh converter; the
     * finished flag is left as it is.
     */
    public static void destory() {
        PDFConverterInstance = null;
        pdfConverterImpl = null;
        lastType = "";
        mInputFilePath = null;
    }

    public static void setisFinished(boolean isFinished) {
        mIsFinished = isFinished;
    }

    public static boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Checks in order: no running converter gives CancelConverError, no input path gives
     * CancelFilePathError, a cancel already requested gives CancelConvering, and otherwise the
     * converter is told to cancel and CancelConverSuccess is returned. Any exception gives
     * CancelConverException.
     */
    public static int cancelConvert() {
        if (pdfConverterImpl == null) {
            return CancelConverError;
        }
        if (TextUtils.isEmpty(mInputFilePath)) {
            return CancelFilePathError;
        }
        try {
            if (pdfConverterImpl.getCancelConvert()) {
                return CancelConvering;
            }
            pdfConverterImpl.cancelConvert();
            return CancelConverSuccess;
        } catch (Exception e) {
            return CancelConverException;
        }
    }

    /**
     * The status comes from the first step that fails: the finished flag, then missing paths, then
     * an unsupported format, then no converter, then the converter's own boolean result; any
     * exception gives ExceptionErrot.
     */
    public static int pdfConverter(String inputFilePath, String outputFilePath, Context context) {
        if (mIsFinished) {
            return ConverterFinished;
        } else if (inputFilePath == null || outputFilePath == null || inputFilePath.isEmpty() || outputFilePath.isEmpty()) {
            return FileError;
        } else {
            // Set before format detection, but cancelConvert only acts once pdfConverterImpl is
            // assigned below.
            mInputFilePath = inputFilePath;
            try {
                String type = PDFConverterFileUtils.parseFiles(getFormat(inputFilePath));
                if (TextUtils.isEmpty(type) || "no_support".equals(type)) {
                    return FormatError;
                }
                pdfConverterImpl = getPDFConverterImpl(type, context);
                if (pdfConverterImpl == null) {
                    return ConverterError;
                }
                // Recorded only once a converter was obtained, so the next call with the same type
                // reuses it.
                lastType = type;
                // initForService runs before every conversion, including on a reused converter.
                pdfConverterImpl.initForService();
                boolean result = pdfConverterImpl.convertToPdf(inputFilePath, outputFilePath);
                if (result) {
                    return Success;
                }
                return ConverterError;
            } catch (Exception e) {
                return ExceptionErrot;
            } finally {
                // Cleared on every exit, so cancelConvert returns CancelConverError once no
                // conversion is running.
                pdfConverterImpl = null;
                mInputFilePath = null;
            }
        }
    }
}
