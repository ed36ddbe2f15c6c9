/*
 * Keeps one local file path paired with the Uri it came from, and copies the local file's bytes
 * back to that Uri when the file is saved. setCurFileUri records the pair, and observerFileChange
 * checks write permission and starts a FileObserver on the path. A MODIFY event followed by
 * CLOSE_WRITE calls writeBackAsync, which runs writeBack. writeBack skips the copy when the SHA-1
 * hash matches the last recorded one, then picks a plain file copy or a ContentResolver stream
 * copy by the Uri's scheme. All state is static and shared, and setCurFileUri and cleanCache reset
 * the hash and stop any observer.
 */
package cn.norvavio.moffice.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;

import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.parser.KThread;
import cn.norvavio.moffice.plugin.app.parser.SHA1Util;
import cn.norvavio.moffice.plugin.app.util.FileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUriWriteBackUtil {

    /**
     * 文件的Uri 地址。
     */
    private static Uri fileUriCache;
    /**
     * 文件的路径。现在只支持一个文件。
     */
    private static String filePathCache;
    /**
     * 监听这个文件的变化
     */
    private static FileObserver fileObserver;
    /**
     * 上一次变更之后的sha1
     */
    private static String lastFileSha1;

    /**
     * Stops and drops the current observer, if there is one, so it delivers no further events; it
     * is called before a new observer is made and whenever the pair is reset.
     */
    protected static void checkRemoveListener() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
    }

    /**
     * 清除缓存。
     */
    public synchronized static void cleanCache() {
        fileUriCache = null;
        filePathCache = null;
        lastFileSha1 = null;
        checkRemoveListener();
    }

    /**
     * Closes quietly: null is ignored and an IOException from close is swallowed, so the finally
     * block below never throws.
     */
    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * 根据文件的地址，得到Uri。
     * 
     * @param filePath
     * @return
     */
    public synchronized static Uri getUri(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Only an exact string match counts; e.g. after setCurFileUri("/a/x.docx", u),
        // getUri("/a/x.docx") gives u, while "/a/./x.docx" gives null.
        if (filePath.equals(filePathCache)) {
            return fileUriCache;
        } else {
            return null;
        }
    }

    /**
     * 监听当前的文件的变化。如果支持，返回true。
     * 
     * @param filePath
     * @return
     */
    public static boolean observerFileChange(final String filePath) {
        // Drops any earlier observer first, even when this call then returns false.
        checkRemoveListener();
        Uri uri = getUri(filePath);
        if (uri == null) {
            return false;
        }
        Context context = PluginApp.getInstance().getContext();
        // Asks about this process's pid and uid with the write flag; anything other than
        // PERMISSION_DENIED is treated as allowed.
        int checkRes = context.checkUriPermission(
                uri,
                Process.myPid(),
                Process.myUid(),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (checkRes != PackageManager.PERMISSION_DENIED) {
            // Baseline hash of the file as it is now, so a save that leaves the bytes unchanged
            // causes no copy.
            lastFileSha1 = SHA1Util.sha1File(filePath);

            fileObserver = new FileObserver(filePath, FileObserver.MODIFY
                    | FileObserver.CLOSE_WRITE) {

                // Set on MODIFY and cleared after a write-back; it is volatile with synchronized
                // accessors because FileObserver delivers events on its own thread.
                private volatile boolean hasChange = false;

                synchronized public boolean isHasChange() {
                    return hasChange;
                }

                synchronized public void setHasChange(boolean change) {
                    this.hasChange = change;
                }

                @Override
                public void onEvent(int event, String s) {
                    // Masking with ALL_EVENTS strips flag bits such as IN_ISDIR, so the switch
                    // matches the plain event codes.
                    int action = event & FileObserver.ALL_EVENTS;
                    switch (action) {
                        case FileObserver.MODIFY:
                            setHasChange(true);
                            break;
                        case FileObserver.CLOSE_WRITE:
                            // Only a close that follows at least one MODIFY triggers a copy;
                            // opening the file for writing and closing it without writing does
                            // nothing.
                            if (isHasChange()) {
                                writeBackAsync(filePath);
                                setHasChange(false);
                            }
                            break;
                    }
                }
            };
            fileObserver.startWatching();
            return true;
        }
        return false;
    }

    /**
     * 设置文件的Uri。
     * 
     * @param filePath
     * @param fileUri
     */
    public synchronized static void setCurFileUri(String filePath, Uri fileUri) {
        // Ignores an empty path or a null Uri and keeps the previous pair.
        if (TextUtils.isEmpty(filePath) || fileUri == null) {
            return;
        }
        fileUriCache = fileUri;
        filePathCache = filePath;
        // A new pair clears the old hash and observer, so observerFileChange must be called again
        // to watch the new file.
        lastFileSha1 = null;
        checkRemoveListener();
    }

    /**
     * Returns true when the bytes were copied or already match the last copied hash. Returns false
     * when the file is missing, no Uri is recorded for this exact path, the scheme is neither file
     * nor content, or the copy fails.
     */
    protected static boolean writeBack(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        Uri uri = getUri(filePath);
        if (uri != null) {
            String curSha = SHA1Util.sha1File(filePath);
            if (TextUtils.equals(curSha, lastFileSha1)) {
                return true;
            }
            String scheme = uri.getScheme();
            boolean written = false;
            if ("file".equals(scheme)) {
                written = writeBackFileUri(filePath, uri);
            } else if ("content".equals(scheme)) {
                written = writeBackContentUri(filePath, uri);
            }
            // Kept only after a successful copy, so a failed one is tried again on the next save.
            if (written) {
                lastFileSha1 = curSha;
            }
            return written;
        }
        return false;
    }

    protected static void writeBackAsync(final String filePath) {
        // Wraps writeBack in a Runnable for KThread.threadExecute; the boolean result is dropped.
        KThread.threadExecute(new Runnable() {
            @Override
            public void run() {
                FileUriWriteBackUtil.writeBack(filePath);
            }
        });
    }

    /**
     * Returns true only after every byte is written and flushed. When write permission is denied,
     * it clears the whole cache, including the observer, and returns false.
     */
    public static boolean writeBackContentUri(String filePath, Uri fileUri)
            throws SecurityException {

        FileInputStream fis = null;
        OutputStream fos = null;
        Context context = PluginApp.getInstance().getContext();
        int checkRes = context.checkUriPermission(
                fileUri,
                Process.myPid(),
                Process.myUid(),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (checkRes == PackageManager.PERMISSION_DENIED) {
            // 发现没有这个权限后，就取消缓存。
            cleanCache();
        } else {
            // Any exception during the copy is swallowed, and the method falls through to return
            // false; the finally block still closes both streams.
            try {
                fis = new FileInputStream(filePath);
                ParcelFileDescriptor descriptor = null;
                // When DeviceUtil.isAndroidQ() is true, mode "wt" asks the provider to truncate
                // before writing; otherwise plain "w" is used.
                if (DeviceUtil.isAndroidQ()){
                    descriptor = PluginApp.getInstance().getContext().getContentResolver()
                            .openFileDescriptor(fileUri, "wt");
                }else {
                    descriptor = PluginApp.getInstance().getContext().getContentResolver()
                            .openFileDescriptor(fileUri, "w");
                }
                // Closing this stream in the finally block also closes the descriptor.
                fos = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                byte buff[] = new byte[1024];
                int readLen = 0;
                // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                while ((readLen = fis.read(buff)) > 0) {
                    fos.write(buff, 0, readLen);
                }
                fos.flush();
                return true;
            } catch (Exception e) {
            } finally {
                close(fis);
                close(fos);
            }
        }
        return false;

    }

    /**
     * Copies straight to the Uri's path; the result is whatever FileUtil.copyFile reports.
     */
    private static boolean writeBackFileUri(String filePath, Uri fileUri) {
        return FileUtil.copyFile(filePath, fileUri.getPath());
    }
}
