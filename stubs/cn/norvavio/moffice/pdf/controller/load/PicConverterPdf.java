// Stand-in for the PDF plugin's pictures-to-PDF builder, loaded by name in PicConverterPdfTool:
// each picture that decodes becomes one page of its own size in the PDF; the PDF is written when
// at least one did. PDFBox writes the PDF.
package cn.norvavio.moffice.pdf.controller.load;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.norvavio.moffice.open.sdk.interf.IPicConverterPdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.awt.image.BufferedImage;
import java.util.List;

public class PicConverterPdf implements IPicConverterPdf {

    public PicConverterPdf(Context context) {
    }

    @Override
    public void initForService() {
    }

    @Override
    public int buildToPdf(List<String> files, String pdfFile, int source) {
        try (PDDocument pdf = new PDDocument()) {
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
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0);
                }
            }
            if (pdf.getNumberOfPages() > 0) {
                pdf.save(pdfFile);
            }
            return pdf.getNumberOfPages();
        } catch (Exception e) {
            return 0;
        }
    }
}
