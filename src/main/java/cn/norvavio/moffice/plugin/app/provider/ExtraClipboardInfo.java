/*
 * Streams clipboard copy data into a content provider pipe. writeDataToPipe picks the HTML or the
 * plain-text copy file by the requested MIME type, and doRead copies that file into the pipe's
 * descriptor. Both file names are MofficeProviderContract.getCopyDataName() plus the format's
 * extension. The data must therefore be on disk at that path before a reader opens the stream;
 * otherwise doRead logs FileNotFoundException and returns false.
 */
package cn.norvavio.moffice.plugin.app.provider;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import cn.norvavio.io.file.FileFormatEnum;
import cn.norvavio.moffice.provider.MofficeProviderContract;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ExtraClipboardInfo implements ContentProvider.PipeDataWriter<Object> {

    /**
     * Lists the two MIME types that writeDataToPipe can serve, with the path of
     * MofficeProvider.COPY_URI as the description label.
     */
    public static ClipDescription COPY_STREAM_TYPES = new ClipDescription(MofficeProvider.COPY_URI.getPath(), new String[]{
            "text/plain",
            "text/html"
    });

    private static final String TAG = null;


    /**
     * Copies the file fileName into the pipe in 4096-byte chunks. out is closed on every path,
     * but pfd is closed only after a read or write failure. Returns false on that failure.
     */
    private static boolean doRead(ParcelFileDescriptor pfd, String fileName) {
        FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
        FileInputStream in = null;
        boolean ret = true;
        try {
            in = new FileInputStream(fileName);
            byte[] buffer = new byte[4096];
            while (true) {
                int len = in.read(buffer);
                // read returns -1 only at end of file, so each chunk is written with its real
                // length, including a short last one; for example, a 10000-byte file read in full
                // chunks goes out as 4096, 4096 and 1808 bytes.
                if (-1 != len) {
                    out.write(buffer, 0, len);
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            ret = false;
            Log.e(TAG, "FileNotFoundException", e);
        } catch (IOException e) {
            ret = false;
            Log.e(TAG, "IOException", e);
        }

        // Both streams are closed after the copy whether or not it failed; a failure while closing
        // is only logged and does not change ret.
        try {
            if (null != in) {
                in.close();
            }
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        if (!ret) {
            try {
                pfd.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
        return ret;
    }

    private static boolean readFromHtml(ParcelFileDescriptor pfd) {
        // The HTML and text variants differ only in the extension appended to the shared copy data
        // name.
        String fileName = MofficeProviderContract.getCopyDataName() + "." + FileFormatEnum.HTML.getExt();
        return doRead(pfd, fileName);
    }


    private static boolean readFromTxt(ParcelFileDescriptor pfd) {
        String fileName = MofficeProviderContract.getCopyDataName() + "." + FileFormatEnum.TXT.getExt();
        return doRead(pfd, fileName);
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor out, Uri uri, String mimeType, Bundle opts, Object ctx) {
        // mimeType must equal one of the two strings exactly; for any other type nothing is
        // written to the pipe.
        if (mimeType.equals("text/html")) {
            readFromHtml(out);
        } else if (mimeType.equals("text/plain")) {
            readFromTxt(out);
        }
    }
}
