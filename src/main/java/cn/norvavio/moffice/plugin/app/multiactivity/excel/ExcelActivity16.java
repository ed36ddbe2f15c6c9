package cn.norvavio.moffice.plugin.app.multiactivity.excel;

import cn.norvavio.moffice.plugin.app.entrance.ExcelEntranceActivity;

/**
 * Document slot 16, in its own process (see LabelConstant).
 */
public class ExcelActivity16 extends ExcelEntranceActivity {
}
