package cn.norvavio.moffice.plugin.app.multiactivity.pdf;

import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;

/**
 * Document slot 3, in its own process (see LabelConstant).
 */
public class PDFActivity3 extends PDFEntranceActivity {
}
