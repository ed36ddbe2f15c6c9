package cn.norvavio.moffice.open.sdk;

import android.app.Activity;
import android.view.View;

import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.lang.reflect.InvocationTargetException;

/**
 * The document components. Each names the suffixes it opens and the plugin class that makes its
 * document view; the class is loaded through the plugin's class loader once the plugin manager has
 * set one, else through the host's.
 */
public enum Assembly {
    Unknown(null),
    Writer("cn.norvavio.moffice.writer.WriterDocumentView",
            ".doc", ".docx", ".dot", ".dotx", ".docm", ".dotm", ".wps", ".wpt", ".rtf", ".txt"),
    Excel("cn.norvavio.moffice.spreadsheet.control.SheetDocumentView",
            ".xls", ".xlsx", ".xlt", ".xltx", ".xlsm", ".xltm", ".et", ".ett", ".csv"),
    PPT("cn.norvavio.moffice.presentation.control.PPTDocumentView",
            ".ppt", ".pptx", ".pot", ".potx", ".pps", ".ppsx", ".pptm", ".potm", ".ppsm", ".dps", ".dpt"),
    PDF("cn.norvavio.moffice.pdf.shell.PDFDocumentView", ".pdf");

    private final String viewClassName;
    private final String[] support;
    /**
     * Set by the plugin manager when the plugin holding this assembly is loaded, cleared on unload.
     */
    private volatile ClassLoader classLoader;

    Assembly(String viewClassName, String... support) {
        this.viewClassName = viewClassName;
        this.support = support;
    }

    public String[] getSupport() {
        return support;
    }

    /**
     * The classes whose loading proves that the plugin holds this assembly.
     */
    public String[] getClassNames() {
        return viewClassName == null ? new String[0] : new String[]{viewClassName};
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader(ClassLoader host) {
        ClassLoader loader = classLoader;
        return loader != null ? loader : host;
    }

    /**
     * Makes the plugin's document view for the file. Unknown has no view and gives null.
     */
    public View getView(Activity activity, String path, IResourceManager resource) throws Exception {
        if (viewClassName == null) {
            return null;
        }
        Class<?> cls = getClassLoader(activity.getClassLoader()).loadClass(viewClassName);
        try {
            return (View) cls.getConstructor(Activity.class, String.class, IResourceManager.class)
                    .newInstance(activity, path, resource);
        } catch (InvocationTargetException e) {
            // The view's own error, e.g. a document it cannot open, is the one to report.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
