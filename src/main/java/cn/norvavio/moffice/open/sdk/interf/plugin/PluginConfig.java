/*
 * Describes how a plugin archive is obtained. A Builder checks its fields, picks an ABI and
 * completes the archive URL, then yields an immutable PluginConfig holding the type, URL, ABI,
 * update flag, a file provider and callbacks. Three PluginFileProvider classes copy a local file,
 * read from app assets, or download over HTTP through a RequestPlugin. Their download writes the
 * archive to a target path and returns an MD5 hex text, and their isUpToDate checks report whether
 * the local archive is current. Callbacks are held by weak references, so the caller must keep
 * strong references of its own or they may be cleared.
 */
package cn.norvavio.moffice.open.sdk.interf.plugin;

import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.interf.DownloadException;
import cn.norvavio.moffice.open.sdk.interf.IResponse;
import cn.norvavio.moffice.open.sdk.interf.Request;
import cn.norvavio.moffice.open.sdk.interf.RequestPlugin;
import cn.norvavio.moffice.open.sdk.interf.RequestType;
import cn.norvavio.moffice.open.sdk.interf.function.BiConsumer;
import cn.norvavio.moffice.open.sdk.interf.function.Consumer;
import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.util.FileUtil;
import cn.norvavio.moffice.util.CommonLogger;
import cn.norvavio.moffice.util.DeviceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.util.Objects;

public class PluginConfig {

    public final PluginType type;
    public final String url;
    public final String abiType;
    public final boolean isNeedCheckUpdate;
    public final PluginFileProvider pluginProvider;
    /**
     * Readers must check get() for null, because a callback with no other strong reference can be
     * garbage collected.
     */
    public final WeakReference<BiConsumer<IPlugin, Throwable>> errorCallback;
    public final WeakReference<Consumer<IPlugin>> successCallback;
    public final WeakReference<BiConsumer<IPlugin, Float>> progressCallback;

    /**
     * Package-private, so instances come from Builder.build, which has already checked type, url
     * and provider for null and completed the URL.
     */
    PluginConfig(PluginType type, String url, String abiType, boolean isNeedCheckUpdate,
                 PluginFileProvider pluginProvider,
                 BiConsumer<IPlugin, Throwable> errorCallback,
                 Consumer<IPlugin> successCallback,
                 BiConsumer<IPlugin, Float> progressCallback) {
        this.type = type;
        this.url = url;
        this.abiType = abiType;
        this.isNeedCheckUpdate = isNeedCheckUpdate;
        this.pluginProvider = pluginProvider;
        this.errorCallback = new WeakReference<>(errorCallback);
        this.successCallback = new WeakReference<>(successCallback);
        this.progressCallback = new WeakReference<>(progressCallback);
    }

    /**
     * Chooses which native-library flavour of plugin to fetch. A host limited to armeabi-v7a wins
     * outright. Otherwise, pure 64-bit libraries give arm64-v8a and pure 32-bit ones give
     * armeabi-v7a. A mixed host falls back to the device check and returns arm64-v8a only on an
     * arm64 device.
     */
    public static String getPluginAbiType() {
        if (PluginApp.isLibOnlyArmeabiV7a()) {
            return "armeabi-v7a";
        }
        String abiType = "armeabi-v7a";
        if (DeviceUtil.is64LibsSoType()) { //纯v8a
            abiType = "arm64-v8a";
        } else if (DeviceUtil.is32LibsSoType()) {//纯v7a
            abiType = "armeabi-v7a";
        } else if (DeviceUtil.isArm64v8a()) {  //v7a和v8a混合，确定当前设备为arm64时，返回v8a插件
            abiType = "arm64-v8a";
        } else {
            abiType = "armeabi-v7a";
        }
        return abiType;
    }

    @Override
    public String toString() {
        return "{type: " + type + ", url: " + url +"}";
    }

    /**
     * Source of plugin archives. download returns the MD5 of what it wrote as text, and the two
     * up-to-date checks return true to report the existing archive as current.
     */
    public interface PluginFileProvider {
        String download(String url, String targetPath, Consumer<Float> callback) throws Exception;

        boolean isUpToDate(String url, String localArchiveFile, String md5);
        
        boolean isUpToDateQuick(String url, String localArchiveFile, String md5);
    }

    /**
     * Treats url as a local file path and copies it to targetPath; the progress callback is not
     * invoked.
     */
    public static class LocalFileDownloader implements PluginFileProvider {

        @Override
        public String download(String url, String targetPath, Consumer<Float> callback) throws Exception {
            if (TextUtils.isEmpty(url)) {
                throw new DownloadException("download failed, because download url is null");
            }
            if (TextUtils.isEmpty(targetPath)) {
                throw new DownloadException("download failed, because can't find cache path");
            }
            File localFile = new File(url);
            File target = new File(targetPath);
            FileUtil.copyFileEx(localFile, target, null);
            // The MD5 is taken from the copy at targetPath.
            return FileUtil.getFileMD5(target);
        }

        @Override
        public boolean isUpToDate(String url, String localArchiveFile, String md5) {
            if (TextUtils.isEmpty(url)) {
                CommonLogger.i("WPS_LITE_TAG", "check update return false, reason: url is empty");
                return false;
            }
            if (localArchiveFile == null) {
                CommonLogger.i("WPS_LITE_TAG", "check update return false, reason: localArchiveFile is empty");
                return false;
            }
            // The MD5 of the source file named by url is compared, not that of localArchiveFile.
            // localArchiveFile is only checked for null and used in the logs below.
            File localFile = new File(url);
            String localMd5 = FileUtil.getFileMD5(localFile);
            boolean equal = TextUtils.equals(localMd5, md5);
            if (equal) {
                CommonLogger.i("WPS_LITE_TAG", "check update return true, reason, file md5 unchanged, md5: " + md5 + ", " + localFile);
            } else {
                CommonLogger.i("WPS_LITE_TAG", "check update return false, reason: local archive md5 not matched, expect: " + md5 + ", got: " + localMd5);
                CommonLogger.i("WPS_LITE_TAG", "local file size: " + new File(localArchiveFile).length());
                CommonLogger.i("WPS_LITE_TAG", "local file md5: " + FileUtil.getFileMD5(new File(localArchiveFile)));
                CommonLogger.i("WPS_LITE_TAG", "url file exists: " + localFile.isFile());
                CommonLogger.i("WPS_LITE_TAG", "url file md5: " + localMd5 );
                CommonLogger.i("WPS_LITE_TAG", "url file size: " + localFile.length());
            }
            return equal;
        }
        
        @Override
        public boolean isUpToDateQuick(String url, String localArchiveFile, String md5) {
            //本地fs当前就是快速模式，与普通模式一致
            return isUpToDate(url, localArchiveFile, md5);
        }
    }

    public static class AssetDownloader implements PluginFileProvider {
        private final AssetManager assetManager;

        public AssetDownloader(AssetManager assetManager) {
            Objects.requireNonNull(assetManager);
            this.assetManager = assetManager;
        }

        @Override
        public String download(String url, String targetPath, Consumer<Float> callback) throws Exception {
            if (TextUtils.isEmpty(url)) {
                throw new DownloadException("download failed, because download url is null");
            }
            if (!url.startsWith("assets/") && !url.startsWith("assets://")) {
                throw new DownloadException("download failed, because download url is not asset url");
            }
            if (TextUtils.isEmpty(targetPath)) {
                throw new DownloadException("download failed, because can't find cache path");
            }
            String assetName = url.replaceFirst("assets(/|://)", "");
            if (TextUtils.isEmpty(assetName)) {
                throw new DownloadException("plugin asset name is empty");
            }
            // The callback is not used here. The stream goes to FileUtil, and its return value is
            // passed back as the download result.
            InputStream inputStream = assetManager.open(assetName);
            return FileUtil.transferInputStreamToFile(inputStream, new File(targetPath));
        }

        @Override
        public boolean isUpToDate(String url, String localArchiveFile, String md5) {
            // Any empty argument counts as not current.
            if (TextUtils.isEmpty(md5)) {
                return false;
            }
            if (TextUtils.isEmpty(localArchiveFile)) {
                return false;
            }
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (!url.startsWith("assets/") && !url.startsWith("assets://")) {
                return false;
            }
            // The MD5 of the asset itself is compared with md5, not that of localArchiveFile. An
            // asset that cannot be opened reports false.
            String assetName = url.replaceFirst("assets(/|://)", "");
            try {
                String fileMd5 = FileUtil.getMd5(assetManager.open(assetName));
                return TextUtils.equals(fileMd5, md5);
            } catch (IOException e) {
                return false;
            }
        }
        
        @Override
        public boolean isUpToDateQuick(String url, String localArchiveFile, String md5) {
            //本地fs当前就是快速模式，与普通模式一致
            return isUpToDate(url, localArchiveFile, md5);
        }
    }

    /**
     * Fetches archives over HTTP through the given RequestPlugin. Bytes are written to a
     * timestamped temporary file next to the target, and that file is moved onto the target only
     * when the byte count checks out.
     */
    public static class HttpDownloader implements PluginFileProvider {
        private final RequestPlugin requestPlugin;

        public HttpDownloader(RequestPlugin requestPlugin) {
            Objects.requireNonNull(requestPlugin);
            this.requestPlugin = requestPlugin;
        }

        /**
         * Builds a sibling temp file named 'name_<millis>.tempcache' and creates the directory if
         * needed; '/data/p/x.zip' yields '/data/p/x.zip_<millis>.tempcache'. It returns null when
         * the path has no '/' or ends with one.
         */
        private static File getDownloadCacheFile(String filePath) {
            int index = filePath.lastIndexOf("/") + 1;
            String dirPath = filePath.substring(0, index);
            String fileName = filePath.substring(index);
            if (TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName)) {
                return null;
            }
            fileName = fileName + "_" + System.currentTimeMillis() + ".tempcache";
            File filePathDir = new File(dirPath);
            if (!filePathDir.exists()) {
                filePathDir.mkdirs();
            }
            return new File(filePathDir, fileName);
        }

        /**
         * Issues a plain GET and returns the response. An empty URL, a null plugin, or any
         * exception while connecting gives null. The caller owns a returned response and must
         * close it.
         */
        public static IResponse getResponse(RequestPlugin requestPlugin, String downloadUrl) {
            if (TextUtils.isEmpty(downloadUrl) || requestPlugin == null) {
                return null;
            }
            try {
                Request request = new Request();
                request.setRequestType(RequestType.GET);
                request.setUrl(downloadUrl);
                return requestPlugin.connect(request);
            } catch (Exception e) {
                CommonLogger.e("WPS_LITE_TAG", "get response failed with exception:" + e.getMessage());
                return null;
            }
        }

        /**
         * Returns the MD5 hex of the downloaded bytes, or of an existing target reused from cache.
         * It returns null when another holder has the temp file locked. Problems while writing are
         * rethrown as DownloadException.
         */
        public String download(RequestPlugin requestPlugin, String url, String targetPath, boolean overwriteCache, Consumer<Float> callback) throws DownloadException {
            CommonLogger.i("WPS_LITE_TAG", "download URL is："+ url);
            if (TextUtils.isEmpty(url)) {
                throw new DownloadException("download failed, because download url is null");
            }
            if (TextUtils.isEmpty(targetPath)) {
                throw new DownloadException("download failed, because can't find cache path");
            }
            if (requestPlugin == null) {
                throw new DownloadException("download connect can't be null");
            }
            IResponse response = null;
            InputStream inputStream = null;
            File cacheFile = null;
            FileLock fileLock = null;
            try {
                File targetFile = new File(targetPath);
                response = getResponse(requestPlugin, url);
                if (null == response) {
                    throw new DownloadException("download failed, because request failed");
                }
                inputStream = response.getByteStream();
                long contentLength = response.getContentLength();
                int responseCode = response.getHttpCode();
                // Only 2xx codes with a body are accepted, so redirects and 304 fail here.
                if (responseCode >= 300 || responseCode < 200 || inputStream == null) {
                    throw new DownloadException("download failed, because http code is " + responseCode);
                }
                // callback must be non-null; progress is reported on a 0 to 100 scale.
                callback.accept(0f);
                //overwriteCache为false且本地文件长度与contentLength一致时，认为缓存文件可用
                if (!overwriteCache && targetFile.exists() && targetFile.length() == contentLength) {
                    callback.accept(100f);
                    return FileUtil.getFileMD5(targetFile);
                }
                // The old target is removed before writing, so after a failed download nothing
                // remains at targetPath.
                targetFile.delete();
                cacheFile = getDownloadCacheFile(targetPath);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                RandomAccessFile accessFile = null;
                try {
                    cacheFile.createNewFile();
                    accessFile = new RandomAccessFile(cacheFile, "rw");
                    // tryLock returns null instead of blocking when another program holds a lock
                    // on the file, and the method then returns null without downloading.
                    fileLock = accessFile.getChannel().tryLock();
                    if (null != fileLock) {
                        byte[] buffer = new byte[1024];
                        long totalSize = 0;
                        int readCount = 0;
                        int retryCount = 0;
                        int progress = 0;
                        // MD5 is accumulated while streaming, so the result needs no second pass
                        // over the file.
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        while (true) {
                            readCount = inputStream.read(buffer);
                            if (readCount > 0) {
                                retryCount = 0;
                                accessFile.write(buffer, 0, readCount);
                                totalSize += readCount;
                                digest.update(buffer, 0, readCount);
                                // Progress is reported in steps of at least 5 points. With
                                // contentLength 2000, 100 bytes give cur 5, which is reported, and
                                // the next report comes at 200 bytes (10).
                                int cur = (int) ((totalSize / ((float) contentLength)) * 100);
                                if (cur >= 5 + progress) {
                                    progress = cur;
                                    callback.accept((float) cur);
                                }
                            } else if (readCount < 0 && contentLength < 0) {
                                break;
                            } else if (++retryCount > 20) {
                                throw new DownloadException("download failed, and retry count is more than max count");
                            }
                            // With a known length, the loop stops as soon as that many bytes have
                            // arrived.
                            if (contentLength >= 0 && totalSize >= contentLength) {
                                break;
                            }
                        }
                        // An unknown length is accepted as complete; otherwise the total must
                        // equal contentLength exactly. The digest is zero-padded to 32 hex digits.
                        if (totalSize == contentLength || contentLength < 0) {
                            FileUtil.renameFile(cacheFile, targetFile);
                            return String.format("%032x", new BigInteger(1, digest.digest()));
                        } else {
                            throw new DownloadException("download failed, because file totalSize is wrong");
                        }
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    // Only the message is kept, so the original exception type and stack trace are
                    // dropped.
                    throw new DownloadException(e.getMessage());
                } finally {
                    // The lock is released and cleared here so the outer finally does not release
                    // it again; the RandomAccessFile is closed afterwards.
                    if (fileLock != null) {
                        try {
                            fileLock.release();
                        } catch (Exception ignore) {
                        }
                        fileLock = null;
                    }
                    FileUtil.close(accessFile);
                }
            } finally {
                // Outer cleanup closes the response and stream, and deleting the temp file removes
                // any partial download left behind.
                if (response != null) {
                    response.close();
                }
                if (fileLock != null) {
                    try {
                        fileLock.release();
                    } catch (Exception ignore) {

                    }
                }
                FileUtil.close(inputStream);
                if (cacheFile != null) {
                    cacheFile.delete();
                }
            }
        }

        @Override
        public String download(String url, String targetPath, Consumer<Float> callback) throws DownloadException {
            // Always passes overwriteCache true, so every call fetches again.
            return download(requestPlugin, url, targetPath, true, callback);
        }

        @Override
        public boolean isUpToDate(String url, String localArchiveFile, String md5) {
            // The archive counts as current when the request fails, the response is not
            // successful, or the server's length equals the local file's length. md5 is only
            // checked for emptiness.
            if (TextUtils.isEmpty(localArchiveFile) || TextUtils.isEmpty(md5)) {
                return false;
            }
            IResponse response = getResponse(requestPlugin, url);
            try {
                return response == null || !response.isSuccess() || response.getContentLength() == new File(localArchiveFile).length();
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        
        @Override
        public boolean isUpToDateQuick(String url, String localArchiveFile, String md5) {
            // Skips the network entirely and always reports the archive as current.
            return true;
        }
    }

    /**
     * Collects settings for a PluginConfig. The type can be set directly or derived from a
     * packaging type in build(Assembly). isNeedCheckUpdate defaults to true.
     */
    public static class Builder implements Cloneable {
        private PluginType type;
        private PackagingType packagingType;
        private String url;
        private String abiType;
        private PluginFileProvider pluginFileProvider;
        private BiConsumer<IPlugin, Throwable> errorCallback;
        private Consumer<IPlugin> successCallback;
        private BiConsumer<IPlugin, Float> progressCallback;
        private boolean isNeedCheckUpdate = true;

        public PluginConfig build() {
            // type, url and provider are required, and a missing one throws NullPointerException.
            Objects.requireNonNull(type);
            Objects.requireNonNull(url);
            Objects.requireNonNull(pluginFileProvider);
            // Any ABI other than the two supported values is replaced by the detected one. The
            // choice is stored on the builder, so later builds reuse it.
            if (TextUtils.isEmpty(abiType) || !(abiType.equals("armeabi-v7a") || abiType.equals("arm64-v8a"))) {
                abiType = getPluginAbiType();
            }
            // Completes the base URL with the type's archive name; for ALL, 'base/p' becomes
            // 'base/p/total_international.zip'.
            String newUrl = type.getConcreteUrl(url);
            return new PluginConfig(type, newUrl, abiType, isNeedCheckUpdate, pluginFileProvider, errorCallback, successCallback, progressCallback);
        }

        /**
         * @param assembly 如果已经填写PluginType则包套不再生效
         * @return PluginConfig
         */
        public PluginConfig build(Assembly assembly) {
            // A packaging type fills in the type only when none was set. The result is stored on
            // the builder, so a later call with another assembly keeps the first result. An
            // unmatched assembly yields NONE, which passes the null check.
            if (packagingType != null && type == null) {
                type = packagingType.getPluginType(assembly);
            }
            return build();
        }

        @Override
        public Builder clone() {
            try {
                // super.clone is shallow, so the provider and callbacks are shared with the copy.
                return (Builder) super.clone();
            } catch (CloneNotSupportedException e) {
                return new Builder().setType(type).setPluginPackageType(packagingType).setUrl(url).setAbiType(abiType).setNeedCheckUpdate(isNeedCheckUpdate)
                        .setPluginFileProvider(pluginFileProvider).setErrorCallback(errorCallback).setSuccessCallback(successCallback).setProgressCallback(progressCallback);
            }
        }

        public PluginFileProvider getPluginFileProvider() {
            return pluginFileProvider;
        }

        public PluginType getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Unlike build, this also rejects an empty url, and it ignores packagingType. A builder
         * that relies on build(Assembly) to fill in type reports false here.
         */
        public boolean isValidBuilder() {
            return !TextUtils.isEmpty(url)
                    && type != null
                    && pluginFileProvider != null;
        }

        public PackagingType packagingType() {
            return packagingType;
        }

        public Builder setAbiType(String abiType) {
            this.abiType = abiType;
            return this;
        }

        public Builder setErrorCallback(BiConsumer<IPlugin, Throwable> errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public Builder setNeedCheckUpdate(boolean needCheckUpdate) {
            isNeedCheckUpdate = needCheckUpdate;
            return this;
        }

        public Builder setPluginFileProvider(PluginFileProvider pluginProvider) {
            this.pluginFileProvider = pluginProvider;
            return this;
        }

        public Builder setPluginPackageType(PackagingType packagingType) {
            this.packagingType = packagingType;
            return this;
        }

        public Builder setProgressCallback(BiConsumer<IPlugin, Float> progressCallback) {
            this.progressCallback = progressCallback;
            return this;
        }

        public Builder setSuccessCallback(Consumer<IPlugin> successCallback) {
            this.successCallback = successCallback;
            return this;
        }

        public Builder setType(PluginType type) {
            this.type = type;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "type=" + type +
                    ", packagingType=" + packagingType +
                    ", url='" + url + '\'' +
                    ", abiType='" + abiType + '\'' +
                    ", pluginFileProvider=" + pluginFileProvider +
                    ", errorCallback=" + errorCallback +
                    ", successCallback=" + successCallback +
                    ", progressCallback=" + progressCallback +
                    '}';
        }
    }
}
