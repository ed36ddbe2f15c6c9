/*
 * Produces an image of a document's content by loading, through reflection, a per-format snapshot
 * implementation and giving it the input file, output path and pixel size. snapShot classifies the
 * input by extension in getType, has ensurePluginLoaded install the matching plugin through
 * IPluginManager when needed, and gets a cached instance per format from loadSnapshotServiceImpl.
 * It then validates the size and calls ISnapShotService.snapshot with the resource manager chosen
 * by level. Installs being awaited are tracked per PluginType in mCurrentLoadingPlugin, which
 * isStopProcessAllowed reads. Sizes are either a preset name or a "WIDTHXHEIGHT" string.
 */
package cn.norvavio.moffice.service.lite.util;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.interf.IOfficeLiteCallback;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;
import cn.norvavio.moffice.open.sdk.interf.ISnapShotService;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPlugin;
import cn.norvavio.moffice.open.sdk.interf.plugin.IPluginManager;
import cn.norvavio.moffice.open.sdk.interf.plugin.PackagingType;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginConfig;
import cn.norvavio.moffice.open.sdk.interf.plugin.PluginType;
import cn.norvavio.moffice.plugin.app.util.MD5Util;
import cn.norvavio.moffice.service.lite.MOfficeLiteService;
import cn.norvavio.moffice.service.lite.work.snapshot.SnapshotLiteService;
import cn.norvavio.moffice.service.lite.work.snapshot.SnapshotLiteServiceV2;
import cn.norvavio.moffice.util.CommonLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class SnapShotTool {
    /**
     * Name of the static no-argument method that clearPpt calls reflectively on the PPT
     * implementation.
     */
    private static final String CLEAR_METHOD = "clear";

    /**
     * Class names loaded through each format's Assembly class loader in loadSnapshotServiceImpl.
     */
    private static final String LiteServiceDOCImpl = "cn.norvavio.moffice.writer.WriterSnapShotImpl";
    private static final String LiteServiceETImpl = "cn.norvavio.moffice.spreadsheet.control.SheetSnapShotImpl";
    private static final String LiteServicePPTImpl = "cn.norvavio.moffice.presentation.control.PPTSnapShotImpl";
    private static final String LiteServicePDFImpl = "cn.norvavio.moffice.pdf.shell.thumbnails.phone.PDFNewSnapShotImpl";

    /**
     * One cached implementation per format, created on first use and never reset here. A non-null
     * value also makes isSnapshotServiceLoaded skip the plugin install.
     */
    private static Object PdfSnapShotInstance = null;
    private static Object WriterSnapShotInstance = null;
    private static Object SheetSnapShotInstance = null;
    private static Object PPTSnapShotInstance = null;

    /**
     * Codes returned by getType and switched on by getAssembly, isSnapshotServiceLoaded and
     * loadSnapshotServiceImpl.
     */
    private static final int TYPE_DOC = 1;
    private static final int TYPE_XLS = 2;
    private static final int TYPE_PPT = 3;
    private static final int TYPE_PDF = 4;
    private static final int TYPE_UNKNOWN = 0;

    private static final String SIZE_LOW = "low";
    private static final String SIZE_MEDIUM = "medium";
    private static final String SIZE_HIGH = "high";

    /**
     * Levels that getResourceManager maps to a service's static resource manager; any other value
     * yields a null manager.
     */
    public static final int VERSION_Old = 10001;
    public static final int VERSION_V1 = 10002;
    public static final int VERSION_V2 =10003;

    public static final String TAG = "WpsSnapshotTag";

    /**
     * Only an uppercase X splits a custom size. "800X600" parses, but "800x600" yields a single
     * part and is rejected.
     */
    private static final String SPLIT = "X";

    /**
     * Futures currently being awaited, keyed by plugin type. Entries are removed in a finally
     * block, so the map is empty whenever no install is in progress.
     */
    private static final ConcurrentHashMap<PluginType, Future<IPlugin>>
            mCurrentLoadingPlugin = new ConcurrentHashMap<PluginType, Future<IPlugin>>();

    private static final ConcurrentHashMap<PluginType, Future<IPlugin>> mLoadedPlugin =
            new ConcurrentHashMap<PluginType, Future<IPlugin>>();

    /**
     * Preset sizes are stored as width by height. getWidth and getHeight return them as stored
     * when portrait is true and swapped when it is false.
     */
    private static final HashMap<String, SnapShotSize> mSizeMap = new HashMap<String, SnapShotSize>();

    static {
        mSizeMap.put(SIZE_LOW, new SnapShotSize(960, 540));
        mSizeMap.put(SIZE_MEDIUM, new SnapShotSize(1280, 720));
        mSizeMap.put(SIZE_HIGH, new SnapShotSize(1920, 1080));
    }

    public static void clearComponent() {

        clearPpt();
    }

    private static void clearPpt() {
        try {
            // Class.forName resolves through this class's own loader. Any failure, including a
            // missing class, is ignored, so clearing is best effort.
            Class<?> impl = Class.forName(LiteServicePPTImpl);
            Method method = impl.getMethod(CLEAR_METHOD);
            method.invoke(null);
        } catch (Exception e) {
        }
    }

    /**
     * This is static synchronized, so callers for different formats wait for each other while one
     * is blocked in future.get(). Install failures are logged rather than thrown, and the caller
     * then attempts to load the class anyway.
     */
    private synchronized static void ensurePluginLoaded(Context context, int type,
            IPluginManager pluginManager,
            PluginConfig.Builder pluginConfig
    ) {
        Assembly assembly = getAssembly(type);
        // Unknown types also count as loaded, so they skip any install; loadSnapshotServiceImpl
        // then returns null for them.
        if (isSnapshotServiceLoaded(type)) {
            CommonLogger.i(TAG, "snapshot service is loaded, type: " + type);
            return;
        }

        // No plugin config or an empty plugin URL means the code is expected to be present
        // already, so nothing is installed.
        if (pluginConfig == null || TextUtils.isEmpty(pluginConfig.getUrl())) {
            CommonLogger.i(TAG, "service for assembly " + assembly + " is loaded, because plugin url is empty");
            return;
        }

        PluginType pluginType = pluginConfig.getType();
        PackagingType packagingType = pluginConfig.packagingType();
        // An install happens only when the config names a packaging type or plugin type other than
        // the "none" values. For example, a null plugin type with NO_PLUGIN_TYPE packaging just
        // logs and returns.
        if ((packagingType != null && packagingType != PackagingType.NO_PLUGIN_TYPE)
                || (pluginType != null && pluginType != PluginType.NONE)
        ) {
            if (pluginType == null) {
                // With no explicit plugin type, the type is derived from the packaging for this
                // assembly; a derived NONE aborts.
                pluginType = packagingType.getPluginType(assembly);
                if (pluginType == PluginType.NONE) {
                    CommonLogger.w(TAG, "cannot load plugin for type: " + pluginType);
                    return;
                }
            }
            CommonLogger.i(TAG, "start load plugin: " + pluginType + ", url: " + pluginConfig.getUrl());
            try {
                Future<IPlugin> future = mCurrentLoadingPlugin.get(pluginType);
                try {

                    // A pending install for this plugin type is reused; otherwise a new install
                    // starts, with update checks turned off.
                    if (future == null || future.isCancelled() || future.isDone()) {
                        pluginConfig.setType(pluginType);
                        pluginConfig = pluginConfig.setNeedCheckUpdate(false);
                        PluginConfig config = pluginConfig.build();
                        CommonLogger.e(TAG, "request install plugin with config: " + config);
                        future = pluginManager.install(config);
                    }

                    CommonLogger.i(TAG, "wait for plugin install complete");
                    // Registering the future makes isStopProcessAllowed false while this thread
                    // waits.
                    mCurrentLoadingPlugin.put(pluginType, future);

                    // Blocks until the install completes; a null plugin is treated as a failure
                    // and goes to the catch below.
                    IPlugin plugin = future.get();
                    if (plugin == null) {
                        CommonLogger.i(TAG, "plugin install completed, no plugin returned");
                        throw new RuntimeException("unable to load plugin");
                    }

                } finally {
                    // Runs on success and on failure, so a failed install cannot leave
                    // isStopProcessAllowed stuck at false.
                    mCurrentLoadingPlugin.remove(pluginType);
                }
            } catch (Exception e) {
                CommonLogger.e(TAG, "error load plugin", e);
            }
        } else {
            CommonLogger.i(TAG, "service for assembly " + assembly + " is loaded, because of: plugin type is"
                    + pluginType + " and packaging type is " + packagingType);
        }
    }

    /**
     * Any code outside the four known types maps to Assembly.Unknown.
     */
    public static Assembly getAssembly(int serviceType) {
        Assembly assembly = Assembly.Unknown;
        switch (serviceType) {
            case TYPE_DOC:
                assembly = Assembly.Writer;
                break;
            case TYPE_XLS:
                assembly = Assembly.Excel;
                break;
            case TYPE_PPT:
                assembly = Assembly.PPT;
                break;
            case TYPE_PDF:
                assembly = Assembly.PDF;
                break;
        }

        return assembly;
    }

    /**
     * Builds DCIM/<MD5 of the input path>_<size>.png and deletes any existing file at that path.
     * For example, size "low" gives "<md5>_low.png".
     */
    private static String getDefaultOutputFilePath(String filePath, String stringSize) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String md5 = MD5Util.getMD5(filePath);

        String md5Path = dir.getPath() + File.separator + md5 + "_" + stringSize + ".png";
        File outFile = new File(md5Path);
        String out = outFile.getAbsolutePath();
        if (outFile.exists()) {
            outFile.delete();
        }

        return out;
    }

    /**
     * A preset returns its stored height when portrait is true and its width otherwise. "800X600"
     * gives 600 in portrait and 800 in landscape. Unparsable text such as "aXb", or a size with
     * other than two parts, gives 0.
     */
    public static int getHeight(boolean portrait, String size) {
        if (null != mSizeMap.get(size)) {
            if (portrait) {
                return mSizeMap.get(size).height;
            } else {
                return mSizeMap.get(size).width;
            }
        } else {
            if (!TextUtils.isEmpty(size)) {
                try {
                    String[] sizes = size.split(SPLIT);
                    if (sizes.length == 2) {
                        int width = Integer.parseInt(sizes[0]);
                        int height = Integer.parseInt(sizes[1]);
                        if (portrait) {
                            return height;
                        } else {
                            return width;
                        }
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Returns null when loading fails or the type is unknown; snapShot treats null as failure.
     */
    private static ISnapShotService getLiteImplByType(Context context, int type, int level,
            IPluginManager pluginManager,
            PluginConfig.Builder pluginConfig
    ) {
        ISnapShotService snapShotServiceImpl = null;
        try {
            ensurePluginLoaded(context, type, pluginManager, pluginConfig);
            snapShotServiceImpl = loadSnapshotServiceImpl(type, context.getClassLoader());
        } catch (Exception e) {
            CommonLogger.e(TAG, "error find snapshot service impl", e);
        }

        return snapShotServiceImpl;
    }

    /**
     * A level other than the three constants returns null.
     */
    private static IResourceManager getResourceManager(int level) {
        IResourceManager resourceManager = null;
        if (level == VERSION_Old) {
            resourceManager = MOfficeLiteService.sResourceManager;
        } else if (level == VERSION_V1) {
            resourceManager = SnapshotLiteService.sResourceManager;
        }else if(level == VERSION_V2){
            resourceManager = SnapshotLiteServiceV2.sResourceManager;
        }

        return resourceManager;
    }

    /**
     * The type comes from the text after the last dot, compared case-insensitively, so
     * "report.DOCX" is TYPE_DOC. "file." and "" are unknown. A path with no dot uses the whole
     * string, so a bare "pdf" is TYPE_PDF.
     */
    protected static int getType(String path) {
        int start = path.lastIndexOf(".") + 1;
        if (start >= path.length()) {
            return TYPE_UNKNOWN;
        }
        String extend = path.substring(start);
        if (extend.equalsIgnoreCase("doc") || extend.equalsIgnoreCase("wps")
                || extend.equalsIgnoreCase("docx") || extend.equalsIgnoreCase("dotx")
                || extend.equalsIgnoreCase("wpt") || extend.equalsIgnoreCase("dot")
                || extend.equalsIgnoreCase("docm") || extend.equalsIgnoreCase("dotm")
                || extend.equalsIgnoreCase("rtf") || extend.equalsIgnoreCase("txt")) {
            return TYPE_DOC;
        }

        if (extend.equalsIgnoreCase("xls") || extend.equalsIgnoreCase("et")
                || extend.equalsIgnoreCase("xlsx") || extend.equalsIgnoreCase("xltx") || extend.equalsIgnoreCase("xlt")
                || extend.equalsIgnoreCase("ett") || extend.equalsIgnoreCase("csv") || extend.equalsIgnoreCase("xlsm") || extend
                .equalsIgnoreCase("xlsb") || extend.equalsIgnoreCase("xltm")) {
            return TYPE_XLS;
        }

        if (extend.equalsIgnoreCase("ppt") || extend.equalsIgnoreCase("dps")
                || extend.equalsIgnoreCase("pptx") || extend.equalsIgnoreCase("pot")
                || extend.equalsIgnoreCase("dpt") || extend.equalsIgnoreCase("potx")
                || extend.equalsIgnoreCase("pptm") || extend.equalsIgnoreCase("potm")) {
            return TYPE_PPT;
        }

        if (extend.equalsIgnoreCase("pdf")) {
            return TYPE_PDF;
        }

        return TYPE_UNKNOWN;
    }

    /**
     * Mirror of getHeight: "800X600" gives 800 in portrait and 600 in landscape, and malformed
     * input gives 0.
     */
    public static int getWidth(boolean portrait, String size) {
        if (mSizeMap.containsKey(size)) {
            if (portrait) {
                return mSizeMap.get(size).width;
            } else {
                return mSizeMap.get(size).height;
            }
        } else {
            if (!TextUtils.isEmpty(size)) {
                try {
                    String[] sizes = size.split(SPLIT);
                    if (sizes.length == 2) {
                        int width = Integer.parseInt(sizes[0]);
                        int height = Integer.parseInt(sizes[1]);
                        if (portrait) {
                            return width;
                        } else {
                            return height;
                        }
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Accepts a preset name or exactly two positive integers. "0X600", "-5X10", "800X600X1" and
     * "X600" are all rejected; the last fails on parseInt("").
     */
    private static boolean isResolutionValidate(String size) {
        if (mSizeMap.containsKey(size)) {
            return true;
        }

        if (!TextUtils.isEmpty(size)) {
            try {
                String[] sizes = size.split(SPLIT);
                if (sizes.length == 2) {
                    int width = Integer.parseInt(sizes[0]);
                    int height = Integer.parseInt(sizes[1]);
                    if (width > 0 && height > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    private static boolean isSnapshotServiceLoaded(int type) {
        boolean loaded;
        switch (type) {
            case TYPE_PPT:
                loaded = PPTSnapShotInstance != null;
                break;
            case TYPE_DOC:
                loaded = WriterSnapShotInstance != null;
                break;
            case TYPE_XLS:
                loaded = SheetSnapShotInstance != null;
                break;
            case TYPE_PDF:
                loaded = PdfSnapShotInstance != null;
                break;
            // Unknown types report loaded so that ensurePluginLoaded does not try to install
            // anything for them.
            default:
                loaded = true;
                break;
        }

        return loaded;
    }

    /**
     * True only while no plugin install is being awaited.
     */
    public static boolean isStopProcessAllowed() {
        return mCurrentLoadingPlugin.isEmpty();
    }

    /**
     * Each implementation is loaded through its Assembly's class loader, built from the host
     * loader, created with its no-argument constructor and cached. An unknown type returns null.
     */
    private static ISnapShotService loadSnapshotServiceImpl(int type, ClassLoader hostClassLoader) throws Exception {
        ISnapShotService snapShotService = null;

        switch (type) {
            case TYPE_DOC:
                if (WriterSnapShotInstance == null) {
                    ClassLoader classLoader = Assembly.Writer.getClassLoader(hostClassLoader);
                    snapShotService = (ISnapShotService) classLoader.loadClass(LiteServiceDOCImpl).newInstance();
                    WriterSnapShotInstance = snapShotService;
                } else {
                    snapShotService = (ISnapShotService) WriterSnapShotInstance;
                }
                break;
            case TYPE_XLS:
                if (SheetSnapShotInstance == null) {
                    ClassLoader classLoader = Assembly.Excel.getClassLoader(hostClassLoader);
                    snapShotService = (ISnapShotService) classLoader.loadClass(LiteServiceETImpl).newInstance();
                    SheetSnapShotInstance = snapShotService;
                } else {
                    snapShotService = (ISnapShotService) SheetSnapShotInstance;
                }
                break;
            case TYPE_PPT:
                if (PPTSnapShotInstance == null) {
                    ClassLoader classLoader = Assembly.PPT.getClassLoader(hostClassLoader);
                    snapShotService = (ISnapShotService) classLoader.loadClass(LiteServicePPTImpl).newInstance();
                    PPTSnapShotInstance = snapShotService;
                } else {
                    snapShotService = (ISnapShotService) PPTSnapShotInstance;
                }
                break;
            case TYPE_PDF:
                if (PdfSnapShotInstance == null) {
                    ClassLoader classLoader = Assembly.PDF.getClassLoader(hostClassLoader);
                    snapShotService = (ISnapShotService) classLoader.loadClass(LiteServicePDFImpl).newInstance();
                    PdfSnapShotInstance = snapShotService;
                } else {
                    snapShotService = (ISnapShotService) PdfSnapShotInstance;
                }
                break;
        }

        return snapShotService;
    }

    /**
     * Failure is reported through callback(false) in three cases, checked in order: empty input,
     * output or size; no implementation found; invalid size. Otherwise the implementation's own
     * result is forwarded.
     */
    public static void snapShot(Context context, final SnapCallback callback, String inputFilePath,
            String outputFilePath, String size, int level, IPluginManager pluginManager,
            PluginConfig.Builder pluginConfig
    ) throws RemoteException {

        Log.d(TAG, "snapshot: " + inputFilePath + ", output: " + outputFilePath);
        if (TextUtils.isEmpty(inputFilePath) || TextUtils.isEmpty(outputFilePath)
                || TextUtils.isEmpty(size)) {
            if (callback != null) {
                callback.callback(false);
            }
            return;
        }
        // An unknown type is not rejected here; it ends up as a null service below.
        int type = getType(inputFilePath);

        // ensurePluginLoaded calls setType and setNeedCheckUpdate on this clone rather than on the
        // caller's builder.
        PluginConfig.Builder basePluginConfig = pluginConfig == null ? null : pluginConfig.clone();
        CommonLogger.i(TAG, "base plugin config: " + pluginConfig);
        CommonLogger.i(TAG, "cloned plugin config: " + basePluginConfig);
        ISnapShotService snapShotService = getLiteImplByType(context, type, level, pluginManager, basePluginConfig);
        if (snapShotService == null) {
            Log.v(TAG, "service snapShotServiceImpl is null");
            if (callback != null) {
                callback.callback(false);
            }
            return;
        }

        // The size is checked only after the implementation is loaded, so an invalid size can
        // still trigger a plugin install.
        if (!isResolutionValidate(size)) {
            if (callback != null) {
                callback.callback(false);
            }
            return;
        }

        // The portrait dimensions are passed as stored, so "low" renders at 960 by 540 and
        // "800X600" at 800 by 600. The wrapper logs the result and forwards it.
        snapShotService.snapshot(getResourceManager(level), context, callback != null ? new IOfficeLiteCallback() {
            @Override
            public void callback(boolean result) throws RemoteException {
                Log.v(TAG, "service snapshot is finishing;  result is " + result);

                if (callback != null) {
                    callback.callback(result);
                }
            }
        } : null, inputFilePath, null, getWidth(true, size), getHeight(true, size),
                TextUtils.isEmpty(outputFilePath) ? getDefaultOutputFilePath(inputFilePath, size) : outputFilePath);
    }

    /**
     * Of the two callbacks, this class only invokes callback.
     */
    public static interface SnapCallback {
        public void callback(boolean result);

        public void loadDexAllFinish(boolean load);

    }

    /**
     * Pixel dimensions; the constructor takes the width first.
     */
    public static class SnapShotSize {
        public int height;
        public int width;

        public SnapShotSize(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }
}
