package cn.norvavio.moffice.plugin.app.multiactivity.pdf;

import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;

/**
 * Document slot 12, in its own process (see LabelConstant).
 */
public class PDFActivity12 extends PDFEntranceActivity {
}
