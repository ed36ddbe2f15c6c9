/*
 * Process-wide singleton that keeps the application Context set by init and shared settings:
 * original document URI, document path, request plugin, SDK channel and an ABI flag. Its directory
 * getters build paths under the parent of the external cache directory, or of the internal cache
 * when that is missing. Source-file change tracking stores each file's lastModified under its
 * absolute path in a named preferences file and compares against it later.
 */
package cn.norvavio.moffice.plugin.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.interf.RequestPlugin;
import cn.norvavio.moffice.plugin.app.persistent.KSharedPreferences;

import java.io.File;

/**
 * 
 * 管理app的一些外部资源信息
 *
 */
public class PluginApp {

	/**
	 * Created eagerly when the class loads; init must still be called before any getter that reads
	 * mContext.
	 */
	private static PluginApp sPluginApp = new PluginApp();
    private Context mContext;


    private static boolean libOnlyArmeabiV7a = false ;

	private PluginApp() {
	}

	public static PluginApp getInstance() {
		if (sPluginApp == null) {
			sPluginApp = new PluginApp();
		}
		return sPluginApp;
	}

    public void init(Context pContext) {
        mContext = pContext;
    }

    /**
     * Only this method and getLocalFilePath check for init; the other instance getters read
     * mContext directly.
     */
    public Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("must call init first");
        }
        return mContext;
    }

	/**
	 * Adds a trailing slash when missing, e.g. "/storage/emulated/0" becomes
	 * "/storage/emulated/0/".
	 */
	public String getSdcardPath() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (!TextUtils.isEmpty(path)) {
			if (!path.endsWith("/")) {
				path = path + "/";
			}
		}
		return path;
	}

	/**
	 * 获得应用程序要控制的根目录，即缓存目录的上一级目录
	 * 
	 * @return string path
	 */
	public String getExtraRootDirectory() {
		// The cache path ends with a separator, yet getParentFile still yields the directory above
		// cache, which is created when absent.
		final File file = new File(getAppFilesDirPath());
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		return file.getParentFile().getAbsolutePath();
	}

	/**
	 * 获得根目录下的 .cache/KingsoftOffice/ 目录
	 * 
	 * @return string path
	 */
	public String getExtraFileDirectory() {
		return getExtraRootDirectory().concat(File.separator).concat(
				".cache/KingsoftOffice/");
	}

    /**
     * 外部缓存目录可用时返回它，否则返回内部缓存目录
     * @return string path
     */
	private String getAppFilesDirPath() {
		// Any exception, a null result or a missing external cache falls back to the internal
		// cache; a trailing separator is appended in both cases.
		try{
			final File extraCacheFile = mContext.getExternalCacheDir();
			if (extraCacheFile != null && extraCacheFile.exists()) {
				return extraCacheFile.getAbsolutePath().concat(File.separator);
			}
        }catch(Exception e){}
        return mContext.getCacheDir().getAbsolutePath().concat(File.separator);
    }

    public void setIRequestPlugin(RequestPlugin reqPlugin){
		mRequestPlugin = reqPlugin;
    }

    public RequestPlugin getIRequestPlugin(){
        return mRequestPlugin;
    }

    private Uri mDocumentOriginalUri;
    public static final String KEY_SAVE_MODIFIED = "wps_lite_file_size";
    public static final String NAME_SAVE_MODIFIED_FILE = "wps_lite_save_modified_load_file";
    private static String sSDKCustomChannel;

    private RequestPlugin mRequestPlugin;

    private String mDocumentPath;

    public void setDocumentOriginalUri(Uri uri) {
        mDocumentOriginalUri = uri;
    }

    public Uri getDocumentOriginalUri() {
        return mDocumentOriginalUri;
    }

    /**
     * Stores only positive stamps; a null or missing file gives 0 and writes nothing.
     */
    public static void saveSourceFileModified(Context ctx, File sourceFile) {
        final long modified = sourceFile != null ? sourceFile.lastModified() : 0l;
        if (modified > 0) {
            KSharedPreferences.get(ctx, NAME_SAVE_MODIFIED_FILE).edit().putLong(KEY_SAVE_MODIFIED + "_" + sourceFile.getAbsolutePath(), modified).apply();
        }
    }

    /**
     * An empty path maps to a null File, so nothing is stored.
     */
    public static void saveSourceFileModified(Context ctx, String filepath) {
        saveSourceFileModified(ctx, TextUtils.isEmpty(filepath) ? null : new File(filepath));
    }

    /**
     * True only when a stamp was saved and now differs, e.g. saved 1000 and now 2000; with no
     * saved stamp it is false.
     */
    public static boolean isSourceFileModified(Context ctx, File sourceFile) {
        final long modified = sourceFile != null ? sourceFile.lastModified() : 0l;
        if (modified > 0) {
            long savedModified = KSharedPreferences.get(ctx, NAME_SAVE_MODIFIED_FILE).getLong(KEY_SAVE_MODIFIED + "_" + sourceFile.getAbsolutePath(), 0l);
            return savedModified > 0 && (modified != savedModified);
        }
        return false;
    }

    /**
     * An empty path counts as not modified.
     */
    public static boolean isSourceFileModified(Context ctx, String filepath) {
        return isSourceFileModified(ctx, TextUtils.isEmpty(filepath) ? null : new File(filepath));
    }

    /**
     * Removes the stamp for this absolute path; a null file is ignored.
     */
    public static void clearSourceFileModified(Context ctx, File sourceFile) {
        if (sourceFile == null) return;
        KSharedPreferences.get(ctx, NAME_SAVE_MODIFIED_FILE).edit().remove(KEY_SAVE_MODIFIED + "_" + sourceFile.getAbsolutePath()).apply();
    }

    public static void clearSourceFileModified(Context ctx, String filepath) {
        clearSourceFileModified(ctx, TextUtils.isEmpty(filepath) ? null : new File(filepath));
    }

    public static void setLibOnlyArmeabiV7a(boolean libOnlyArmeabiV7a) {
        PluginApp.libOnlyArmeabiV7a = libOnlyArmeabiV7a;
    }

    public static boolean isLibOnlyArmeabiV7a() {
        return libOnlyArmeabiV7a;
    }

    public static void setSDKChannel(String channel){
        sSDKCustomChannel = channel;
    }

    private static String getSDKChannel(){
        return sSDKCustomChannel;
    }

    /**
     * A channel set through setSDKChannel wins; otherwise the manifest meta-data value is turned
     * into text, and any failure or absence yields an empty string.
     */
    public String getChannel(){
        if(!TextUtils.isEmpty(getSDKChannel())){
            return getSDKChannel();
        }
        String channel = "";
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null && metaData.get("WPS_LITE_CHANNEL") != null) {
                channel = String.valueOf(metaData.get("WPS_LITE_CHANNEL"));
            }
        } catch (final Exception e) {
        }
        return channel;
    }

	public boolean isChinaVersion() {
        return true;
	}

	public int getVersionCode() {
	    // 100 is returned when the package lookup fails.
	    int ver = 100;
	   
	    try {
            ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode; 
        } catch (Exception e) {
        }
	    
        return ver;
	}
	
	public String getVersionInfo() {
        // Returned unchanged when the package lookup fails.
        String ver = "unkown";
       
        try {
            ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        
        return ver;
	}

	/**
	 * The temp, save, backup and recycle getters all append a Define constant to
	 * getExtraFileDirectory.
	 */
	public String getTempDirectory() {
		return getExtraFileDirectory() + Define.tempFilePath;
	}

	public String getSaveDirectory() {
		return getExtraFileDirectory() + Define.saveFilePath;
	}

	public String getBackupDirectory() {
		return getExtraFileDirectory() + Define.backupFilePath;
	}

    public String getLocalFilePath() {
        if (mContext == null) {
            throw new RuntimeException("must call init first");
        }
        // Lies inside the cache directory itself, not its parent.
        return getAppFilesDirPath() + ".kmo_lite/file/download/";
    }

    public String getCurrentDirectory() {
        return mContext.getFilesDir().getAbsolutePath().concat(File.separator);
    }

    public String getCrashLogFilePath() {
        final File file = new File(getAppFilesDirPath());
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Uses the same root as getExtraRootDirectory, with a fixed log subpath.
        return file.getParentFile().getAbsolutePath() +  "/.cache/KingsoftOffice/log/crash/";
    }

	public String getRecycleFilePath() {
		return getExtraFileDirectory() + Define.recycleFilePath;
	}

    public String getDocumentPath() {
        return mDocumentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.mDocumentPath = documentPath;
    }
}
