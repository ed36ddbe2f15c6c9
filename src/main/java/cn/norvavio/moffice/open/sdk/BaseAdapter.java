/*
 * Abstract base for adapters that supply the document file and the plugins for requests, images
 * and dex loading. Optional plugins default to null and both download flags default to false. A
 * registered IAdapterNotify is told when the adapter's data changes.
 */
package cn.norvavio.moffice.open.sdk;

import cn.norvavio.moffice.open.sdk.interf.IAdapterNotify;
import cn.norvavio.moffice.open.sdk.interf.IDexLoadPlugin;
import cn.norvavio.moffice.open.sdk.interf.IImageLoader;
import cn.norvavio.moffice.open.sdk.interf.RequestPlugin;

import java.io.File;

/**
 * 提供网络，图片，数据下载等适配器需要支持的接口
 */
public abstract class BaseAdapter {
    /**
     * This listener is set by same-package code through setNotify; it is null until then, and
     * while null, notifyDataChanged does nothing.
     */
    private IAdapterNotify notify;
    /**
     * 获取需要打开的文档
     * @return 打开的文档
     */
    public abstract File getContentFile();

    /**
     * 获取网络请求插件
     * @return 网络请求插件
     */
    public RequestPlugin getRequestPlugin() {
        return null;
    }

    /**
     * 获取图片加载插件
     * @return 图片加载插件
     */
    public IImageLoader getImageLoaderPlugin() {
        return null;
    }

    /**
     * 获取Dex加载插件，必须实现
     * @return Dex加载插件
     */
    public abstract IDexLoadPlugin getDexLoadPlugin();

    /**
     * 是否需要下载dex文件。
     * @return true 需要下载dex文件
     */
    public boolean needDownloadDex() {
        return false;
    }

    /**
     * 是否需要下载全量的dex文件。
     * @return true 下载全量dex文件
     */
    public boolean needDownloadTotalDex() {
        return false;
    }

    /**
     * 适配器需要刷新时，调用此方法
     */
    void notifyDataChanged() {
        if (notify != null) {
            notify.adapterDataNotify();
        }
    }

    /**
     * The method is package-private, so only this package can attach the listener or detach it by
     * passing null.
     */
    void setNotify(IAdapterNotify notify) {
        this.notify = notify;
    }
}
