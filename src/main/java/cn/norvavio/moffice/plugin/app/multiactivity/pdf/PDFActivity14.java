package cn.norvavio.moffice.plugin.app.multiactivity.pdf;

import cn.norvavio.moffice.plugin.app.entrance.PDFEntranceActivity;

/**
 * Document slot 14, in its own process (see LabelConstant).
 */
public class PDFActivity14 extends PDFEntranceActivity {
}
