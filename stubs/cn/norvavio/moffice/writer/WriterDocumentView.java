// Stand-in for the document engine's writer document view, the class that Assembly.Writer loads from
// the plugin: it shows the file's name and the start of its text (see EngineDocumentView).
package cn.norvavio.moffice.writer;

import android.app.Activity;

import cn.norvavio.moffice.common.view.EngineDocumentView;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.io.IOException;

public class WriterDocumentView extends EngineDocumentView {

    public WriterDocumentView(Activity activity, String path, IResourceManager resource) throws IOException {
        super(activity, path, resource);
    }
}
