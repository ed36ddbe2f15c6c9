/*
 * Gives, for writer, spreadsheet, presentation and PDF files, the class names of the document
 * activities and the process each one runs in. A slot index from 0 to 19 selects the same entry in
 * both arrays of a type, so the two arrays must keep the same length and order. Adding a slot
 * means extending both arrays and the manifest declarations together, or the class and process
 * names fall out of step.
 */
package cn.norvavio.moffice.plugin.app.helper;

/**
 * The document slots: for each type 20 activities, each declared in the manifest in its own process.
 * Entry i of a *_LIST runs in the process named by entry i of the matching *_PROCESS_NAME_LIST,
 * appended to the package name.
 */
public class LabelConstant {

    /**
     * Each name ends in its own index: WRITER_LIST[7] ends in WriterActivity7. An index of 20 or
     * more throws ArrayIndexOutOfBoundsException, as every list here has exactly 20 entries.
     */
    public static final String[] WRITER_LIST = {
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity0", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity1",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity2", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity3",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity4", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity5",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity6", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity7",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity8", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity9",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity10", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity11",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity12", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity13",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity14", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity15",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity16", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity17",
            "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity18", "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity19"
    };

    /**
     * The leading colon makes each an app-private process named after the package, so slot 7 of
     * package p runs as p:writer7, and documents in different slots live in separate processes.
     */
    public static final String[] WRITER_PROCESS_NAME_LIST = {
            ":writer0", ":writer1", ":writer2", ":writer3", ":writer4",
            ":writer5", ":writer6", ":writer7", ":writer8", ":writer9",
            ":writer10", ":writer11", ":writer12", ":writer13", ":writer14",
            ":writer15", ":writer16", ":writer17", ":writer18", ":writer19"
    };

    /**
     * Spreadsheet classes live in the excel package and are named ExcelActivity, while their
     * processes are named spreadsheet. SPREADSHEET_LIST[0] still pairs with :spreadsheet0 by
     * index.
     */
    public static final String[] SPREADSHEET_LIST = {
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity0", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity1",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity2", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity3",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity4", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity5",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity6", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity7",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity8", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity9",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity10", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity11",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity12", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity13",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity14", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity15",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity16", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity17",
            "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity18", "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity19"
    };

    /**
     * Index for index with SPREADSHEET_LIST; for example, ExcelActivity12 runs in the package name
     * followed by :spreadsheet12.
     */
    public static final String[] SPREADSHEET_PROCESS_NAME_LIST = {
            ":spreadsheet0", ":spreadsheet1", ":spreadsheet2", ":spreadsheet3", ":spreadsheet4",
            ":spreadsheet5", ":spreadsheet6", ":spreadsheet7", ":spreadsheet8", ":spreadsheet9",
            ":spreadsheet10", ":spreadsheet11", ":spreadsheet12", ":spreadsheet13", ":spreadsheet14",
            ":spreadsheet15", ":spreadsheet16", ":spreadsheet17", ":spreadsheet18", ":spreadsheet19"
    };

    /**
     * Presentation slots use the ppt package and the PPTActivity names; index 19, PPTActivity19,
     * is the last one.
     */
    public static final String[] PRESENTATION_LIST = {
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity0", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity1",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity2", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity3",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity4", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity5",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity6", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity7",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity8", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity9",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity10", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity11",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity12", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity13",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity14", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity15",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity16", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity17",
            "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity18", "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity19"
    };

    /**
     * Paired with PRESENTATION_LIST: slot 3 gives :presentation3, which becomes the full process
     * name once appended to the package name.
     */
    public static final String[] PRESENTATION_PROCESS_NAME_LIST = {
            ":presentation0", ":presentation1", ":presentation2", ":presentation3", ":presentation4",
            ":presentation5", ":presentation6", ":presentation7", ":presentation8", ":presentation9",
            ":presentation10", ":presentation11", ":presentation12", ":presentation13", ":presentation14",
            ":presentation15", ":presentation16", ":presentation17", ":presentation18", ":presentation19"
    };

    /**
     * PDF slots in the pdf package; PDF_LIST[5] ends in PDFActivity5.
     */
    public static final String[] PDF_LIST = {
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity0", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity1",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity2", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity3",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity4", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity5",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity6", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity7",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity8", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity9",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity10", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity11",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity12", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity13",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity14", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity15",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity16", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity17",
            "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity18", "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity19"
    };

    /**
     * The prefix here is pdfreader, unlike the PDFActivity class names, so slot 5 runs in the
     * package name followed by :pdfreader5.
     */
    public static final String[] PDF_PROCESS_NAME_LIST = {
            ":pdfreader0", ":pdfreader1", ":pdfreader2", ":pdfreader3", ":pdfreader4",
            ":pdfreader5", ":pdfreader6", ":pdfreader7", ":pdfreader8", ":pdfreader9",
            ":pdfreader10", ":pdfreader11", ":pdfreader12", ":pdfreader13", ":pdfreader14",
            ":pdfreader15", ":pdfreader16", ":pdfreader17", ":pdfreader18", ":pdfreader19"
    };
}
