/*
 * Checks that the app's file provider turns a file under the app's files folder into a content URI
 * of its authority and back again. It also checks that the provider serves the file's bytes, name,
 * size and MIME type through the ordinary content resolver, and that it maps a URI whose path
 * climbs out of its root to null.
 */
package cn.norvavio.moffice.plugin.app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MofficeFileProviderTest {

    @Test
    public void servesAFileOfItsPathsThroughTheContentResolver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The hidden folder and the space in the name check that both survive the trip to a URI
        // and back into the display name.
        File file = new File(context.getFilesDir(), ".snapshot/first page.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "picture".getBytes(StandardCharsets.UTF_8));

        Uri uri = MofficeFileProvider.getUriForFile(context, file.getAbsolutePath());
        assertEquals("content", uri.getScheme());
        assertEquals("cn.norvavio.moffice.wps.lite.fileprovider", uri.getAuthority());
        // The result is compared with the canonical file, so the provider is expected to hand back
        // a resolved path rather than the string it was given.
        assertEquals(file.getCanonicalFile(), MofficeFileProvider.getFileForUri(context, uri.toString()));

        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("picture", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("first page.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Seven is the byte length of "picture" in UTF-8, as written above.
            assertEquals(7, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/png", resolver.getType(uri));

        // a path that climbs out of its root is refused
        Uri escape = Uri.parse("content://cn.norvavio.moffice.wps.lite.fileprovider/files/..%2F..%2Fsecret");
        // The encoded slashes decode to "../../secret", which resolves above the root named by the
        // "files" segment.
        assertNull(MofficeFileProvider.getFileForUri(context, escape.toString()));
    }
}
