package cn.norvavio.moffice.plugin.app.multiactivity.excel;

import cn.norvavio.moffice.plugin.app.entrance.ExcelEntranceActivity;

/**
 * Document slot 1, in its own process (see LabelConstant).
 */
public class ExcelActivity1 extends ExcelEntranceActivity {
}
