package cn.norvavio.moffice.plugin.app.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.norvavio.moffice.util.CommonLogger;

import java.io.File;
import java.util.List;

/**
 * 提供与文件关联的 content:// Uri 的 FileProvider.
 */
public class MofficeFileProvider extends FileProvider {
    private static final long LOG_GAP = 3000;//3Sec

    /**
     * Time in milliseconds of the last logged ProviderNotFoundException; because it starts at 0,
     * the first such exception is always logged.
     */
    private static long lastLogStamp = 0;

    public MofficeFileProvider() {
        super();
    }

    /**
     * getFileForUri and getUriForFile both use this authority, so a content Uri made by one
     * resolves in the other.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".wps.lite.fileprovider";
    }

    /**
     * 将 file:// 或本 Provider 生成的 content:// uri 转换为 File, 失败时返回 null.
     */
    public static File getFileForUri(Context context, String path) {
        File f = null;
        try {
            Uri uri = Uri.parse(path);
            // A file Uri maps straight to its path without going through the provider; any other
            // scheme goes to FileProvider, and an exception there leaves f null.
            if ("file".equals(uri.getScheme())) {
                f = new File(uri.getPath());
            } else {
                f = FileProvider.getFileForUri(context, getAuthority(context), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    public static Uri getUriForFile(Context context, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(new File(path));
        } else {
            Uri uriForCurrentVer = null;
            //N 上用FileProvider.
            try {
                File f = new File(path);
                uriForCurrentVer = FileProvider.getUriForFile(context, MofficeFileProvider.getAuthority(context), f);
            } catch (Exception e) {
                // Only ProviderNotFoundException is throttled. Within LOG_GAP of the last logged
                // one it returns null without logging, while other exceptions are always logged.
                if (e instanceof ProviderNotFoundException) {
                    //LOG_GAP 时间内不重复记录
                    if (System.currentTimeMillis() - lastLogStamp < LOG_GAP) {
                        // Example: if the last log was at 10000 ms, a failure at 12000 ms returns
                        // null silently, while one at 13500 ms is logged and moves the stamp to
                        // 13500.
                        return null;
                    }
                    lastLogStamp = System.currentTimeMillis();
                }
                CommonLogger.e("", "error get uri from file: " + path, e);
            }

            // On N and later this is null whenever FileProvider threw, whether or not the failure
            // was logged.
            return uriForCurrentVer;
        }
    }

    public static Uri getUriForFileCompat(Context context, String path) {
        //N 上用FileProvider, 其余用 file://
        Uri uriForCurrentVer = Uri.fromFile(new File(path));
        try {
            if (isAndroidN()) {
                uriForCurrentVer = getUriForFile(context, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uriForCurrentVer;
    }

    public static boolean isAndroidN() {
        // Also returns true on a preview build whose codename is "N" while SDK_INT is still below
        // N.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || "N".equals(Build.VERSION.CODENAME);
    }

    public static boolean isRemovablePathFile(String path, String sDCardPath, List<String> extSdCardPaths) {
        // This is a plain prefix test. An empty or null sDCardPath is skipped, while
        // extSdCardPaths is iterated and so must not be null.
        if (!TextUtils.isEmpty(sDCardPath) && path.startsWith(sDCardPath)) {
            return true;
        }
        for (String sdPath : extSdCardPaths) {
            if (path.startsWith(sdPath)) {
                return true;
            }
        }
        return false;
    }


}
