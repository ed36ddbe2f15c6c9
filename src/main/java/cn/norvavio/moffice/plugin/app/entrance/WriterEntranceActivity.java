package cn.norvavio.moffice.plugin.app.entrance;

import cn.norvavio.moffice.open.sdk.Assembly;
import cn.norvavio.moffice.plugin.app.PluginActivity;

/**
 * The writer document screen that the launcher opens for the file in FILEPATH.
 */
public class WriterEntranceActivity extends PluginActivity {

    @Override
    protected Assembly getAssemblyType() {
        return Assembly.Writer;
    }
}
