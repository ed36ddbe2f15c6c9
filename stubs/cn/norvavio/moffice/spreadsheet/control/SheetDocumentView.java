// Stand-in for the document engine's spreadsheet document view, the class that Assembly.Excel loads from
// the plugin: it shows the file's name and the start of its text (see EngineDocumentView).
package cn.norvavio.moffice.spreadsheet.control;

import android.app.Activity;

import cn.norvavio.moffice.common.view.EngineDocumentView;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.io.IOException;

public class SheetDocumentView extends EngineDocumentView {

    public SheetDocumentView(Activity activity, String path, IResourceManager resource) throws IOException {
        super(activity, path, resource);
    }
}
