package cn.norvavio.moffice.plugin.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.moffice.plugin.app.interf.IParseDocmentPath;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.plugin.app.util.MD5Util;
import cn.norvavio.moffice.util.FileUriWriteBackUtil;

import java.io.File;
import java.io.InputStream;

/**
 * Turns the document that an activity was started with into a local file path: a file URI gives
 * its path, a content URI is copied into the app's cache under the document's name.
 */
public class OfficeFileParser {
    private static final String TAG = "OfficeFileParser";
    private static final String EMAIL_ATTACHMENT_AUTHORITY = "com.android.email.attachmentprovider";
    private static final String CACHE_FOLDER = "opened_documents";

    private final Activity mActivity;
    private volatile InputStream mCopying;

    public OfficeFileParser(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Calls back before returning, with null when the intent has no usable document. A copied
     * content URI is registered with FileUriWriteBackUtil under the copy's path.
     */
    public void getOpenDocumentPath(IParseDocmentPath callback) {
        Uri uri = mActivity.getIntent().getData();
        String path = null;
        if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme()))) {
            path = uri.getPath();
        } else if (uri != null && "content".equals(uri.getScheme())) {
            path = copyToCache(uri);
            FileUriWriteBackUtil.setCurFileUri(path, uri);
        }
        callback.parse(path);
    }

    /**
     * The copy goes to a folder named after the URI, so the same document always gets the same
     * path and two documents of one name do not overwrite each other.
     */
    private String copyToCache(Uri uri) {
        File folder = new File(new File(mActivity.getCacheDir(), CACHE_FOLDER), MD5Util.getMD5(uri.toString()));
        File file = new File(folder, getDisplayName(uri));
        try {
            folder.mkdirs();
            mCopying = mActivity.getContentResolver().openInputStream(uri);
            if (mCopying == null) {
                return null;
            }
            FileUtil.copyFileEx(mCopying, file, true);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "error copy " + uri, e);
            file.delete();
            return null;
        } finally {
            mCopying = null;
        }
    }

    private String getDisplayName(Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = mActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "no display name for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // Only the name part: a name must not lead out of the folder.
        return new File(TextUtils.isEmpty(name) ? "document" : name).getName();
    }

    /**
     * Stops a copy still running.
     */
    public void destroy() {
        FileUtil.close(mCopying);
    }

    public static boolean isEmailUri(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Uri uri = ((Activity) context).getIntent().getData();
        return uri != null && EMAIL_ATTACHMENT_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * A content URI has no file behind it that this app could read, so it is copied.
     */
    public static boolean isStreamFile(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri != null && "content".equals(uri.getScheme());
    }

    /**
     * The document screen's file, opened from uri: the file's changes are copied back to uri
     * while the screen has write access to it.
     */
    public static void setWriteBackUri(String filePath, Uri uri) {
        FileUriWriteBackUtil.setCurFileUri(filePath, uri);
        FileUriWriteBackUtil.observerFileChange(filePath);
    }
}
