// Stand-in for the PDF plugin's pictures-to-PDF builder, loaded by name in PicConverterPdfTool:
// each picture that decodes becomes one page of its own size in the PDF; the PDF is written when
// at least one did.
package cn.norvavio.moffice.pdf.controller.load;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.norvavio.io.file.pdf.PdfWriter;
import cn.norvavio.moffice.open.sdk.interf.IPicConverterPdf;

import java.io.File;
import java.util.List;

public class PicConverterPdf implements IPicConverterPdf {

    public PicConverterPdf(Context context) {
    }

    @Override
    public void initForService() {
    }

    @Override
    public int buildToPdf(List<String> files, String pdfFile, int source) {
        try {
            PdfWriter writer = new PdfWriter();
            for (String path : files) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    continue;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                bitmap.recycle();
                byte[] rgb = new byte[pixels.length * 3];
                for (int i = 0; i < pixels.length; i++) {
                    rgb[i * 3] = (byte) (pixels[i] >> 16);
                    rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
                    rgb[i * 3 + 2] = (byte) pixels[i];
                }
                writer.addImagePage(width, height, rgb);
            }
            if (writer.getPageCount() > 0) {
                writer.writeTo(new File(pdfFile));
            }
            return writer.getPageCount();
        } catch (Exception e) {
            return 0;
        }
    }
}
