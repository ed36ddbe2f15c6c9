package cn.norvavio.moffice.open.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.norvavio.moffice.memorymanager.CloseActionManager;
import cn.norvavio.moffice.open.sdk.interf.ILifeHookHandler;

/**
 * The document view that a host embeds. It drives an AssemblyViewLoader: it shows the loading view
 * while the plugin loads, then the plugin's document view, or the retry view on an error. The
 * host's lifecycle calls are passed on to the loader's life handler.
 */
public class WPSView extends FrameLayout implements AssemblyContracts.ViewContract {

    private static final String VIEW_STATE_PREFERENCES = "wps_lite_view_state";

    /**
     * The steps of opening a document, in the order they are reached.
     */
    public enum ViewState {
        STATE_OPEN_SDK,
        STATE_LOAD_PLUGIN,
        STATE_SDK_KEY_ERROR,
        STATE_PLUGIN_ERROR,
        STATE_PLUGIN_LOADED,
        STATE_VIEW_ERROR,
        STATE_DOCUMENT_SHOWN;

        /**
         * Keeps the last step a view reached, with the milliseconds since it was made, so an open
         * that never ends leaves it behind.
         */
        public static void saveViewState(Context context, String key, ViewState state, long elapsed) {
            context.getSharedPreferences(VIEW_STATE_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(key, state + ":" + elapsed).apply();
        }

        public static void clearViewState(Context context, String key) {
            context.getSharedPreferences(VIEW_STATE_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .remove(key).apply();
        }
    }

    public interface LoadingHandler {
        View createLoadingView(AssemblyContracts.ControllerContract controller);
    }

    public interface RetryHandler {
        View createRetryView(AssemblyContracts.ControllerContract controller, Throwable error);
    }

    public interface JointDebugHandler {
        /**
         * @return a mark shown over the document, or null outside a joint-debug build
         */
        View createJointDebugView(Context context);
    }

    private AssemblyViewLoader mLoader;
    private LoadingHandler mLoadingHandler;
    private RetryHandler mRetryHandler;
    private JointDebugHandler mJointDebugHandler;
    private long mLoadStart;

    public WPSView(Context context) {
        super(context);
    }

    public static boolean isNightModel(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public void setAssemblyLoader(AssemblyViewLoader loader) {
        mLoader = loader;
    }

    public void setLoadingHandler(LoadingHandler handler) {
        mLoadingHandler = handler;
    }

    public void setRetryHandler(RetryHandler handler) {
        mRetryHandler = handler;
    }

    public void setJoinDebugHandler(JointDebugHandler handler) {
        mJointDebugHandler = handler;
    }

    public void load() {
        mLoadStart = System.currentTimeMillis();
        mLoader.load(this);
    }

    private ILifeHookHandler lifeHandler() {
        return mLoader.mLifeHandler;
    }

    private void show(View view) {
        removeAllViews();
        if (view != null) {
            addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public ViewGroup container() {
        return this;
    }

    @Override
    public void onShowLoadingView() {
        show(mLoadingHandler != null ? mLoadingHandler.createLoadingView(mLoader) : null);
    }

    @Override
    public void onAssemblyViewCreated(Assembly assembly, View view) {
        show(view);
        View mark = mJointDebugHandler != null ? mJointDebugHandler.createJointDebugView(getContext()) : null;
        if (mark != null) {
            addView(mark, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        lifeHandler().onViewState(ViewState.STATE_DOCUMENT_SHOWN);
        lifeHandler().onOpenResult(assembly, null, System.currentTimeMillis() - mLoadStart);
    }

    @Override
    public void onShowRetryView(Throwable error) {
        show(mRetryHandler != null ? mRetryHandler.createRetryView(mLoader, error) : null);
        lifeHandler().onOpenResult(mLoader.mTargetAssembly, error, System.currentTimeMillis() - mLoadStart);
    }

    /**
     * The document view takes the back key through dispatchKeyEvent; nothing here keeps a back
     * stack of its own, so back goes on to the host.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * A document screen is reused only for the file it already shows, so a new intent has nothing
     * to reload.
     */
    public void onNewIntent(Intent intent) {
    }

    /**
     * No part of the view starts an activity for a result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart() {
        lifeHandler().onStart();
    }

    public void onRestart() {
        lifeHandler().onRestart();
    }

    public void onResume() {
        mLoader.onResume();
    }

    public void onPause() {
        mLoader.onPause();
    }

    public void onStop() {
        lifeHandler().onStop();
    }

    public void onDestroy() {
        mLoader.destroy();
        lifeHandler().onDocumentClosed();
        lifeHandler().onDestroy();
        removeAllViews();
        CloseActionManager.INSTANCE.closeDocument();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lifeHandler().onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        lifeHandler().onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        lifeHandler().onWindowFocusChanged(hasWindowFocus);
    }
}
