package cn.norvavio.moffice.plugin.app.multiactivity.excel;

import cn.norvavio.moffice.plugin.app.entrance.ExcelEntranceActivity;

/**
 * Document slot 10, in its own process (see LabelConstant).
 */
public class ExcelActivity10 extends ExcelEntranceActivity {
}
