package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 19, in its own process (see LabelConstant).
 */
public class WriterActivity19 extends WriterEntranceActivity {
}
