package cn.norvavio.moffice.plugin.app.multiactivity.pdf;

import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;

/**
 * Document slot 1, in its own process (see LabelConstant).
 */
public class PDFActivity1 extends PDFEntranceActivity {
}
