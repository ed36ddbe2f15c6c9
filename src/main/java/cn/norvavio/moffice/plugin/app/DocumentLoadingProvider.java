/*
 * A single shared instance hands out loading views, and isLoadingViewSupported returns true in
 * every case.
 */
package cn.norvavio.moffice.plugin.app;

import android.app.Activity;

import cn.norvavio.moffice.plugin.app.entrance.loading.DocumentLoadingView;

/**
 * Makes the view that shows while a streamed document is copied.
 */
public class DocumentLoadingProvider {
    private static final DocumentLoadingProvider sInstance = new DocumentLoadingProvider();

    public static DocumentLoadingProvider getInstance() {
        return sInstance;
    }

    public static boolean isLoadingViewSupported() {
        return true;
    }

    /**
     * Each call builds a fresh view, which becomes the activity's content only once loading
     * starts.
     */
    public DocumentLoadingView createView(Activity activity) {
        return new DocumentLoadingView(activity);
    }
}
