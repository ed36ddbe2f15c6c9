package cn.norvavio.moffice.open.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * The two sides of a document load: the controller (AssemblyViewLoader) that runs it, and the view
 * (WPSView) that shows its progress and result.
 */
public interface AssemblyContracts {

    interface ControllerContract {
        Activity activity();

        File document();

        ViewGroup container();

        /**
         * Starts the load again in the same view, e.g. from the retry view.
         */
        void retry();
    }

    interface ViewContract {
        ViewGroup container();

        void onShowLoadingView();

        void onAssemblyViewCreated(Assembly assembly, View view);

        void onShowRetryView(Throwable error);
    }
}
