package cn.norvavio.moffice.sdk.launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.norvavio.moffice.plugin.app.PluginApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the document an SDK caller gives as a URI or an intent into a local file path: a file URI
 * as it is, a content URI copied into the app's download folder under the document's name. A
 * failed load returns null and keeps its error and the access the app had.
 */
public class FileLoader {
    private final Context mContext;
    private Throwable mError;
    private String mPermission;

    public FileLoader(Context context) {
        mContext = context;
    }

    public Throwable getError() {
        return mError;
    }

    /**
     * What access the app had to the last document: the storage permission for a file, the read
     * grant for a content URI.
     */
    public String getPermission() {
        return mPermission;
    }

    /**
     * The intent's data, else its EXTRA_STREAM, with the intent's type.
     */
    public String load(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return load(uri, intent.getType());
    }

    public String load(Uri uri, String mimeType) {
        mError = null;
        mPermission = null;
        try {
            if (uri == null) {
                throw new FileNotFoundException("no document uri");
            }
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                mPermission = "uri_read:" + (mContext.checkUriPermission(uri, Process.myPid(), Process.myUid(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED);
                return copy(uri, mimeType);
            }
            mPermission = "storage:" + (mContext.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
            String path = uri.getPath();
            if (TextUtils.isEmpty(path) || !new File(path).canRead()) {
                throw new FileNotFoundException("unable to read " + uri);
            }
            return path;
        } catch (Exception e) {
            mError = e;
            return null;
        }
    }

    private String copy(Uri uri, String mimeType) throws Exception {
        String name = null;
        try (Cursor cursor = mContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
            // a provider without the column still serves the stream
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "document";
        }
        name = new File(name).getName();
        // A name without a suffix gets the one of the given type, so the document type is known.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (!name.contains(".") && !TextUtils.isEmpty(extension)) {
            name = name + "." + extension;
        }
        File folder = new File(PluginApp.getInstance().getLocalFilePath());
        folder.mkdirs();
        File target = new File(folder, name);
        try (InputStream in = mContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new FileNotFoundException("unable to open " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return target.getAbsolutePath();
    }
}
