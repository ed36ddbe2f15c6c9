/*
 * Inflates the error layout against the controller's container without attaching it, then fills in
 * a general message from InflaterHelper and a detail line. The detail is empty for a null error,
 * otherwise the error's message, or its simple class name when the message is null: a
 * NullPointerException with no message shows "NullPointerException". The retry button calls
 * controller.retry() on each tap.
 */
package cn.norvavio.moffice.plugin.app;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvavio.moffice.common.klayout.util.InflaterHelper;
import cn.norvavio.moffice.open.sdk.AssemblyContracts;
import cn.norvavio.moffice.open.sdk.WPSView;

/**
 * The view a WPSView shows when the document could not be loaded: the error, and a button that
 * starts the load again.
 */
public class WPSErrorRetryHandler implements WPSView.RetryHandler {

    @Override
    public View createRetryView(final AssemblyContracts.ControllerContract controller, Throwable error) {
        View view = LayoutInflater.from(controller.activity()).inflate(R.layout.wps_lite_error_retry_view, controller.container(), false);
        ((TextView) view.findViewById(R.id.wps_lite_error_message)).setText(InflaterHelper.parseString("public_loadDocumentError"));
        ((TextView) view.findViewById(R.id.wps_lite_error_detail)).setText(error == null ? "" : error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
        view.findViewById(R.id.wps_lite_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.retry();
            }
        });
        return view;
    }
}
