// Part of the stand-in for the document engine: the snapshot of a document's first page that each
// engine plugin offers (SnapShotTool loads one subclass per type). Draws the file's name and the
// start of its first page's text on white into a bitmap of the asked size and writes it as PNG
// to the asked path.
package cn.norvavio.io.file.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.RemoteException;

import cn.norvavio.io.file.parser.DocumentText;
import cn.norvavio.moffice.open.sdk.interf.IOfficeLiteCallback;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;
import cn.norvavio.moffice.open.sdk.interf.ISnapShotService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class FirstPageSnapShot implements ISnapShotService {

    @Override
    public void snapshot(IResourceManager resourceManager, Context context, IOfficeLiteCallback callback,
            String inputPath, String password, int width, int height, String outputPath) throws RemoteException {
        boolean result = false;
        try {
            File input = new File(inputPath);
            String text = DocumentText.pages(input).get(0);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            float size = Math.max(8f, Math.min(width, height) / 16f);
            float margin = size;
            float y = margin + size * 1.2f;
            paint.setTextSize(size * 1.2f);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(input.getName(), margin, y, paint);
            paint.setTextSize(size);
            paint.setTypeface(Typeface.DEFAULT);
            for (String line : text.split("\n")) {
                while (y < height - margin) {
                    y += size * 1.3f;
                    int count = Math.max(1, paint.breakText(line, true, width - 2 * margin, null));
                    canvas.drawText(line, 0, Math.min(count, line.length()), margin, y, paint);
                    if (count >= line.length()) {
                        break;
                    }
                    line = line.substring(count);
                }
            }
            try (OutputStream out = new FileOutputStream(outputPath)) {
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bitmap.recycle();
        } catch (Exception e) {
            result = false;
        }
        if (callback != null) {
            callback.callback(result);
        }
    }
}
