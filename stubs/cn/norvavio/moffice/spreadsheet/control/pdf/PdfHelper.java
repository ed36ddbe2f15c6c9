// Stand-in for the sheet plugin's PDF export, loaded by name in PDFConverterTool: see
// TextPdfConverter.
package cn.norvavio.moffice.spreadsheet.control.pdf;

import android.content.Context;

import cn.norvavio.io.file.pdf.TextPdfConverter;

public class PdfHelper extends TextPdfConverter {

    public PdfHelper(Context context) {
        super(context);
    }
}
