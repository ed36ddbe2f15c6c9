// Stand-in for the presentation plugin's PDF export, loaded by name in PDFConverterTool: see
// TextPdfConverter.
package cn.norvavio.moffice.presentation.control.pdf;

import android.content.Context;

import cn.norvavio.io.file.pdf.TextPdfConverter;

public class PdfHelper extends TextPdfConverter {

    public PdfHelper(Context context) {
        super(context);
    }
}
