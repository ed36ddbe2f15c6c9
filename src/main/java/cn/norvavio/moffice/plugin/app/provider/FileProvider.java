/*
 * Maps files under configured root folders to content Uris and back, and serves their name, size,
 * type, deletion and opening to other apps. The roots of an authority come from the provider's
 * paths meta-data. parseRoots reads them on first use and getRoots caches them in sRoots;
 * getUriForFile and getFileForUri both go through that cache. Each content operation first turns
 * the Uri into a file with getFileForUri, using the authority saved in attachInfo, so attachInfo
 * must have run before query, getType, delete or openFile.
 */
package cn.norvavio.moffice.plugin.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves files under the roots named in the provider's meta-data
 * {@value #META_DATA_FILE_PROVIDER_PATHS}: an XML resource with a {@code <paths>} element whose
 * children {@code root-path}, {@code files-path}, {@code cache-path} and {@code external-path}
 * each give a name and a path under that root. A file's Uri is
 * {@code content://<authority>/<name>/<path below the root>}.
 */
public class FileProvider extends ContentProvider {

    /**
     * Also named in the messages of the exceptions thrown when the resource is missing or can't be
     * parsed.
     */
    static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * Columns returned by query when the caller asks for none; query drops any asked column
     * outside this pair.
     */
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Roots of each authority, read once from the provider's paths resource.
     */
    private static final Map<String, Map<String, File>> sRoots = new HashMap<>();

    /**
     * Set by attachInfo and passed to getFileForUri by query, getType, delete and openFile; null
     * until then.
     */
    private String mAuthority;

    /**
     * Thrown when no provider of this app is declared with the authority.
     */
    public static class ProviderNotFoundException extends IllegalArgumentException {
        ProviderNotFoundException(String authority) {
            super("no provider found for authority: " + authority);
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing is loaded here; roots are read lazily on the first Uri lookup.
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // One provider may be declared with several authorities; the first one names its files.
        mAuthority = info.authority.split(";")[0];
    }

    /**
     * The content Uri of file, which must lie under one of the provider's roots (the longest one
     * that holds it names the Uri).
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            // The canonical form resolves ".." and symbolic links, so the prefix test compares the
            // same form that parseRoots stores for the roots.
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("failed to resolve canonical path for " + file);
        }
        // Picks the most specific root. With roots "all" = / and "docs" = /data/files/docs, the
        // file /data/files/docs/a.docx lies under both, and "docs" wins by its longer path.
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (isUnder(path, rootPath)
                    && (best == null || rootPath.length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("failed to find configured root that contains " + path);
        }
        String rootPath = best.getValue().getPath();
        // Skips the root and its separator: root /data/files/docs and file /data/files/docs/a
        // b.docx leave "a b.docx". Root / already ends in a separator, so only its length is
        // skipped.
        String relative = path.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relative, "/")).build();
    }

    /**
     * The file behind a Uri made by getUriForFile. A path that leaves its root is refused.
     */
    public static File getFileForUri(Context context, String authority, Uri uri) {
        String path = uri.getEncodedPath();
        // Splits the encoded path at the first slash after the leading one: "/docs/a%20b.docx"
        // gives root name "docs" and path "a b.docx", each decoded separately.
        int split = path.indexOf('/', 1);
        String name = Uri.decode(path.substring(1, split));
        path = Uri.decode(path.substring(split + 1));
        File root = getRoots(context, authority).get(name);
        if (root == null) {
            throw new IllegalArgumentException("unable to find configured root for " + uri);
        }
        File file = new File(root, path);
        try {
            // Resolves ".." and links before the check below, so a path such as "../x" that ends
            // outside the root is refused.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("failed to resolve canonical path for " + file);
        }
        if (!isUnder(file.getPath(), root.getPath())) {
            throw new SecurityException("resolved path jumped beyond configured root");
        }
        return file;
    }

    private static boolean isUnder(String path, String rootPath) {
        // The appended separator keeps a sibling such as /data/files/docs2 from counting as under
        // /data/files/docs; a path equal to the root counts.
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + '/');
    }

    private static Map<String, File> getRoots(Context context, String authority) {
        // One lock guards the cache for all authorities, so parallel first lookups parse the
        // resource once. A failed parse throws before put, so the next call tries again.
        synchronized (sRoots) {
            Map<String, File> roots = sRoots.get(authority);
            if (roots == null) {
                try {
                    roots = parseRoots(context, authority);
                } catch (IOException | XmlPullParserException e) {
                    throw new IllegalArgumentException("failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
                }
                sRoots.put(authority, roots);
            }
            return roots;
        }
    }

    private static Map<String, File> parseRoots(Context context, String authority)
            throws IOException, XmlPullParserException {
        PackageManager pm = context.getPackageManager();
        // Finds this app's declaration of the authority, with its meta-data, to reach the paths
        // resource.
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new ProviderNotFoundException(authority);
        }
        XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
        if (parser == null) {
            throw new IllegalArgumentException("missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        Map<String, File> roots = new HashMap<>();
        int type;
        // Tags other than the four root kinds, the enclosing paths element included, are skipped.
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            File base;
            if ("root-path".equals(tag)) {
                base = new File("/");
            } else if ("files-path".equals(tag)) {
                base = context.getFilesDir();
            } else if ("cache-path".equals(tag)) {
                base = context.getCacheDir();
            } else if ("external-path".equals(tag)) {
                base = Environment.getExternalStorageDirectory();
            } else {
                continue;
            }
            String name = parser.getAttributeValue(null, "name");
            String path = parser.getAttributeValue(null, "path");
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name must not be empty");
            }
            // An empty path makes the root the base folder itself, and a repeated name replaces
            // the earlier root. Storing canonical roots lets them match the canonical file paths
            // compared against them.
            File root = TextUtils.isEmpty(path) ? base : new File(base, path);
            roots.put(name, root.getCanonicalFile());
        }
        parser.close();
        return roots;
    }

    /**
     * One row with the file's display name and size, for the columns asked (all when null).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(getContext(), mAuthority, uri);
        if (projection == null) {
            projection = COLUMNS;
        }
        // The arrays are sized for every asked column, and i counts only the known ones filled, so
        // unknown names leave no gap. For example, projection {"_id", DISPLAY_NAME} keeps one
        // column, and the copies below trim the arrays to it.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }
        String[] outCols = new String[i];
        Object[] outValues = new Object[i];
        System.arraycopy(cols, 0, outCols, 0, i);
        System.arraycopy(values, 0, outValues, 0, i);
        // Holds one row only: the file's values, in the order of the kept columns.
        MatrixCursor cursor = new MatrixCursor(outCols, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    /**
     * The MIME type of the file's extension, else application/octet-stream.
     */
    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(getContext(), mAuthority, uri);
        String name = file.getName();
        // The extension is lower-cased before the lookup, so "Report.PDF" is looked up as "pdf". A
        // name without a dot, or with an unknown extension, gets the generic type.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Files are only read, opened or deleted through this provider; inserts and updates are
        // refused.
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = getFileForUri(getContext(), mAuthority, uri);
        // Reports one row deleted on success, or zero when the file could not be removed.
        return file.delete() ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileForUri(getContext(), mAuthority, uri);
        // The mode string, such as "r" or "rw", is turned into open flags; parseMode throws
        // IllegalArgumentException for a mode it doesn't know.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
