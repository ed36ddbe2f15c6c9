package cn.norvavio.moffice.plugin.app.multiactivity.pdf;

import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;

/**
 * Document slot 17, in its own process (see LabelConstant).
 */
public class PDFActivity17 extends PDFEntranceActivity {
}
