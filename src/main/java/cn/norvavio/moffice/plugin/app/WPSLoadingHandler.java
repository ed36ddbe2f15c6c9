/*
 * Inflates the loading layout for the controller's activity; the container supplies only layout
 * parameters, since attaching the view is left to the caller.
 */
package cn.norvavio.moffice.plugin.app;

import android.view.LayoutInflater;
import android.view.View;

import cn.norvavio.moffice.open.sdk.AssemblyContracts;
import cn.norvavio.moffice.open.sdk.WPSView;

/**
 * The view a WPSView shows while the plugin loads.
 */
public class WPSLoadingHandler implements WPSView.LoadingHandler {

    @Override
    public View createLoadingView(AssemblyContracts.ControllerContract controller) {
        return LayoutInflater.from(controller.activity()).inflate(R.layout.wps_lite_loading_view, controller.container(), false);
    }
}
