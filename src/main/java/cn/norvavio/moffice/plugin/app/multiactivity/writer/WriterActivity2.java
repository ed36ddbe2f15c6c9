package cn.norvavio.moffice.plugin.app.multiactivity.writer;

import cn.norvavio.moffice.plugin.app.entrance.WriterEntranceActivity;

/**
 * Document slot 2, in its own process (see LabelConstant).
 */
public class WriterActivity2 extends WriterEntranceActivity {
}
