// Stand-in for the document engine's presentation document view, the class that Assembly.PPT loads from
// the plugin: it shows the file's name and the start of its text (see EngineDocumentView).
package cn.norvavio.moffice.presentation.control;

import android.app.Activity;

import cn.norvavio.moffice.common.view.EngineDocumentView;
import cn.norvavio.moffice.open.sdk.interf.IResourceManager;

import java.io.IOException;

public class PPTDocumentView extends EngineDocumentView {

    public PPTDocumentView(Activity activity, String path, IResourceManager resource) throws IOException {
        super(activity, path, resource);
    }
}
