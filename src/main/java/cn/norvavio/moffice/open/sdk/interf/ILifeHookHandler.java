package cn.norvavio.moffice.open.sdk.interf;

import android.content.Context;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.open.sdk.WPSView;

/**
 * Receives the life of one document view: its lifecycle, the state of the load and the result.
 */
public interface ILifeHookHandler {

    void onCreate();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onAttachedToWindow();

    void onDetachedFromWindow();

    void onWindowFocusChanged(boolean hasFocus);

    void onViewState(WPSView.ViewState viewState);

    void onTargetError(Context context, Assembly targetType);

    void onOpenResult(Assembly targetType, Throwable e, long costTime);

    void onDocumentClosed();
}
