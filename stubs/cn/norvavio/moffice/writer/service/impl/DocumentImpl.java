// Stand-in for the writer plugin's PDF export, loaded by name in PDFConverterTool: see
// TextPdfConverter.
package cn.norvavio.moffice.writer.service.impl;

import android.content.Context;

import cn.norvavio.io.file.pdf.TextPdfConverter;

public class DocumentImpl extends TextPdfConverter {

    public DocumentImpl(Context context) {
        super(context);
    }
}
