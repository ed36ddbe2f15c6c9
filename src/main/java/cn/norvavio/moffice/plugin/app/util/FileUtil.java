package cn.norvavio.moffice.plugin.app.util;

import android.content.Context;

import cn.norvavio.moffice.open.sdk.interf.function.Consumer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies src over dst, making dst's folder when missing. False when any step fails.
     */
    public static boolean copyFile(String src, String dst) {
        try {
            copyFileEx(new File(src), new File(dst), null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies src over dst; progress, when given, gets the percentage copied after each block.
     */
    public static void copyFileEx(File src, File dst, Consumer<Float> progress) throws IOException {
        long total = src.length();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = openOutput(dst);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long done = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (progress != null && total > 0) {
                        progress.accept(done * 100f / total);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the stream to dst; closeInput closes the stream afterwards.
     */
    public static void copyFileEx(InputStream in, File dst, boolean closeInput) throws IOException {
        try {
            writeStream(in, dst, null);
        } finally {
            if (closeInput) {
                close(in);
            }
        }
    }

    /**
     * Writes the stream to file, closes the stream and returns the MD5 of what was written.
     */
    public static String transferInputStreamToFile(InputStream in, File file) throws IOException {
        MessageDigest digest = md5Digest();
        try {
            writeStream(in, file, digest);
        } finally {
            close(in);
        }
        return toHex(digest.digest());
    }

    /**
     * Lower-case hex MD5 of the file, 32 digits; null when it can't be read.
     */
    public static String getFileMD5(File file) {
        try {
            return getMd5(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the rest of the stream, which is closed; null when it can't be read.
     */
    public static String getMd5(InputStream in) {
        try {
            MessageDigest digest = md5Digest();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Moves src to dst, replacing dst; copies and deletes when a rename is refused.
     */
    public static boolean renameFile(File src, File dst) {
        if (dst.exists()) {
            dst.delete();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        try {
            copyFileEx(src, dst, null);
            return src.delete();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with all it holds. True when nothing is left.
     */
    public static boolean delFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            delAllFile(path);
        }
        return file.delete() || !file.exists();
    }

    /**
     * Deletes everything inside the folder and keeps the folder. True when it is left empty.
     */
    public static boolean delAllFile(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children == null) {
            return false;
        }
        boolean result = true;
        for (File child : children) {
            result &= delFile(child.getAbsolutePath());
        }
        return result;
    }

    /**
     * The file name part of a path, e.g. "/sdcard/Download/a.docx" gives "a.docx".
     */
    public static String getRealFileName(String path) {
        return new File(path).getName();
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes the installed and downloaded plugin files, so the plugin is set up again.
     */
    public static void clearCache(Context context) {
        delAllFile(context.getDir("wps_lite_plugins", Context.MODE_PRIVATE).getAbsolutePath());
        delAllFile(context.getDir("wps_dex_download", Context.MODE_PRIVATE).getAbsolutePath());
    }

    private static OutputStream openOutput(File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        return new FileOutputStream(dst);
    }

    private static void writeStream(InputStream in, File dst, MessageDigest digest) throws IOException {
        OutputStream out = openOutput(dst);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                if (digest != null) {
                    digest.update(buffer, 0, len);
                }
            }
        } finally {
            out.close();
        }
    }

    static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case hex digits per byte, leading zeros kept.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
