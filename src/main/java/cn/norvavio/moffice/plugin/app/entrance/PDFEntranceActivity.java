package cn.norvavio.moffice.plugin.app.entrance;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.plugin.app.PluginActivity;

/**
 * The PDF document screen that the launcher opens for the file in FILEPATH.
 */
public class PDFEntranceActivity extends PluginActivity {

    @Override
    protected Assembly getAssemblyType() {
        return Assembly.PDF;
    }
}
