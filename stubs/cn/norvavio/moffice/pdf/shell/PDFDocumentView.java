// Stand-in for the document engine's PDF document view, the class that Assembly.PDF loads from
// the plugin: it shows the file's name and the start of its text (see EngineDocumentView).
package cn.norvavio.moffice.pdf.shell;

import android.app.Activity;

import cn.norvavio.moffice.common.view.EngineDocumentView;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.io.IOException;

public class PDFDocumentView extends EngineDocumentView {

    public PDFDocumentView(Activity activity, String path, IResourceManager resource) throws IOException {
        super(activity, path, resource);
    }
}
