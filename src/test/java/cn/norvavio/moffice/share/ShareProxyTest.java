/*
 * Checks how a file path becomes a share intent: an ACTION_SEND carrying the file as a content URI
 * with a MIME type. The URI is turned back into a file through MofficeFileProvider to confirm it
 * points at the same file.
 */
package cn.norvavio.moffice.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.norvavio.moffice.plugin.app.provider.MofficeFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ShareProxyTest {

    /** The share intent carries the file as a content URI of the app's FileProvider, with its MIME type. */
    @Test
    public void shareIntentCarriesContentUriAndMimeType() throws Exception {
        // Each format is checked against the exact MIME string the share intent must carry.
        assertShared("report.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        assertShared("paper.pdf", "application/pdf");
    }

    /** A macro-enabled format that the JDK map lacks is typed through MIMETypeInflate. */
    @Test
    public void macroFormatTypedFromAppTable() {
        // Only the extension of the path matters here, so the file does not need to exist.
        assertEquals("application/vnd.ms-word.document.macroEnabled.12", ShareProxy.getMimeType("/x/a.docm"));
    }

    private static void assertShared(String name, String mime) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file sits under the app's external files directory, which the provider's URI mapping
        // must be able to cover.
        File dir = new File(context.getExternalFilesDir(null), "share");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file's contents do not matter. Only its name and location are checked.
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }

        Intent intent = ShareProxy.getShareIntent(context, file.getAbsolutePath());

        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(mime, intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        // The authority is the package name plus ".wps.lite.fileprovider", so it follows whatever
        // package the app is built under.
        assertEquals(context.getPackageName() + ".wps.lite.fileprovider", uri.getAuthority());
        // Both sides are made canonical so that differing path spellings of the same file still
        // compare as equal.
        assertEquals(file.getCanonicalFile(),
                MofficeFileProvider.getFileForUri(context, uri.toString()).getCanonicalFile());
    }
}
